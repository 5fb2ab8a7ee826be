/*
 * Runs a tile-based puzzle game as one MIDP Canvas whose own thread drives a state machine. Every
 * 30 ms, run() calls the update handler for the current state, then repaint() and
 * serviceRepaints() let paint() draw that state through drawState(). Key events only record an
 * edge-triggered keyAction and a held lastKey; handlers read them, change state and returnState,
 * and clear keyAction. During play a player actor crosses a GameMap grid one tile per four frames,
 * pushing and consuming objects whose codes sit in map.objects. Scores, progress, custom maps,
 * item counts and settings live in numbered records of one RecordStore, and purchase progress for
 * SMS payments sits in a separate ChargeStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Edge-triggered input. It holds a game action (1 up, 2 left, 5 right, 6 down, 8 fire) or one
     * of the raw codes -21 and -22. keyPressed sets it once per press and the handler that
     * consumes it sets it back to 0, so one press acts once.
     */
    public int keyAction = 0;
    /**
     * The key currently held, or 0 after any release. Handlers that move continuously (play,
     * browse, aim, colour sliders) poll this instead of keyAction.
     */
    public int lastKey = 0;
    public Thread gameThread;
    public MainMidlet midlet;
    /**
     * Frame counter that setMenu zeroes and drawMenu counts up; the map editor reuses it for
     * cursor blinking and wraps it at 999.
     */
    public int tickCount;
    /**
     * Incremented once per loop pass. Sprite timers (startTime, duration) are measured in these
     * frames, not in milliseconds.
     */
    public long frameCount;
    // current screen of the state machine driven by run() and drawState()
    public int state;
    /**
     * Where a back or cancel action goes. It is set before entering overlays such as menus,
     * confirms, the shop and the table prompt.
     */
    public int returnState;
    public Font font;
    /**
     * 0 for campaign stages taken from levelIds, 1 for a custom map loaded from a record slot; the
     * retry and pause menus branch on it.
     */
    public int loadMode;
    /**
     * While true the game thread loops without updating or repainting. askForName and the FIRE key
     * on the map settings screen set it.
     */
    public volatile boolean paused;
    public GameMap map;
    public int levelIndex;
    public boolean running = true;
    public long paintTime;
    public static int imgLogo = 276;
    /**
     * Lets consumeTile raise the table prompt (state 36) only once per new game.
     */
    public boolean tablePromptArmed = true;
    public static int imgTitle = 279;
    public static int imgArrow = 280;
    public int imgNavLeft = 91;
    public int imgNavRight = 90;
    public Image logoBase;
    public Image logoOverlay;
    /**
     * 0 while the first logo shows, 1 once the second pair of logo images has been loaded.
     */
    public int splashStage;
    public long splashStart;
    /**
     * False until drawMenu has painted more than five frames after setMenu, so a key still held
     * from the previous screen is ignored.
     */
    public boolean menuReady;
    /**
     * Background tile image ids; screens tile one of them across a 36-pixel grid.
     */
    public int[] tileIds = {270, 271, 272, 144};
    public int imgButton = 269;
    /**
     * messages[0] is rebuilt by buildPurchaseText before each prompt; messages[1] is shown after a
     * message has been sent.
     */
    public String[] messages = {"", "短信发送成功。"};
    public SmsSender smsDialog;
    public int selectedItem;
    public int selectedPrice;
    /**
     * 0 while more messages must be sent for the current purchase, 1 once the quota is reached.
     */
    public int smsState;
    public String[] itemNames = {"全部关卡", "超级炸弹5个", "时光机5个", "强力封口胶5个"};
    /**
     * Dialog stage: 1 asks for confirmation, 2 shows that a message is being sent, 3 reports
     * success.
     */
    public int smsStage;
    public int menuCursor;
    /**
     * Set together with menuItems, menuBgImage and menuArg by each menu opener; handleMenuKeys
     * reads it to decide what -21 runs.
     */
    private byte menuType;
    public int menuBgImage;
    /**
     * Command that -22 runs on a menu. 0 means -22 does nothing unless the first entry is command
     * 10.
     */
    public int menuArg;
    /**
     * Image ids that double as command codes: handleMenuKeys passes the selected entry straight to
     * runCommand.
     */
    public int[] menuItems = {0, 1, 2, 8, 3, 6, 5, 4};
    /**
     * Highlight image for each menuItems entry, drawn in its place while that entry is under the
     * cursor; may be null.
     */
    public int[] menuAltItems;
    /**
     * Image ids for the editor's object tools, indexed by tool - 1. resetSprites fills all 14
     * entries with 55.
     */
    public short[] itemImageIds;
    /**
     * Actors for the objects on the grid other than the player, built by loadSprites. Entries
     * become null once consumed, so loops over the array null-check.
     */
    public Actor[] sprites;
    /**
     * Score popups stored as int[]{tile, points, frames left}; drawGame moves them and expires
     * them.
     */
    public Vector floatingTexts = new Vector();
    /**
     * Index into sprites of the bomb whose countdown is running, or -1. updateSprites sets it and
     * drawGame reads it to draw the countdown digit.
     */
    public int bombIdx = -1;
    /**
     * Set to 52 when the player consumes that object. While it is set in state 14, drawGame runs a
     * 25-frame lead-in before the attempt ends.
     */
    public int pendingEvent = -1;
    /**
     * Frame counter for the win and loss sequences in drawGame; both reload it with 15 when they
     * finish.
     */
    public int timerCounter = 15;
    /**
     * Points for each sprites slot. setPointValue fills them and consumeTile zeroes each one once
     * it has been paid out.
     */
    public int[] pointValues;
    /**
     * Largest map.x and map.y values, set by centerOnPlayer from the map size minus the screen
     * size.
     */
    public int maxScrollX;
    public int maxScrollY;
    public int centerX;
    public int centerY;
    /**
     * Phase 0..4 of the current one-tile move. advanceAnim advances it, and reaching 4 completes
     * the step. The win and loss sequences also set it to 3 or 4 to signal updateGame.
     */
    public int animPhase;
    public int animIdx;
    public Actor player;
    /**
     * Frames since the player stopped, or -1 when not counting; updateMoveTimer plays an idle
     * animation at 20.
     */
    public int moveTimer = -1;
    /**
     * True while the current step also pushes an object. advanceAnim moves that object's pixels
     * with the player and commits its tile at the end of the step.
     */
    public boolean pushing;
    /**
     * True while a key is carried; movePlayer allows only one at a time.
     */
    public boolean hasKey;
    /**
     * Points earned on the current level. They are also added to totalScore as they are earned,
     * and they are the base for the end-of-level bonus.
     */
    public int pendingScore;
    /**
     * Run total shown on the HUD and written to the high score table.
     */
    public int totalScore;
    public int bonusScore;
    /**
     * Name stored with a high score; the literal "player" also marks that no name has been entered
     * yet, which triggers askForName.
     */
    public String playerName = "player";
    /**
     * Stage ids by level index. levelIndex selects an entry and each group of five forms a
     * chapter, so these 30 entries make six chapters.
     */
    public static final short[] levelIds = {57, 58, 148, 60, 61, 62, 65, 64, 66, 59, 74, 73, 31, 72, 122, 67, 68, 69,
            70, 126, 123, 124, 149, 32, 204, 145, 125, 146, 63, 147};
    /**
     * Pixel margin added when drawGame turns a tile index into a screen position.
     */
    public int mapPad = 18;
    /**
     * Wall-clock time at which the level timer runs out. 0 means the timer has not started, and
     * startTimer then sets it 180000 ms ahead.
     */
    public long deadline;
    /**
     * Time of the last getTimeText call; pauseTimer adds the time elapsed since then to deadline.
     */
    public long nowTime;
    public long secondsLeft;
    public long minutesLeft;
    /**
     * Chapters finished in this run; it is saved with a high score and later picks that entry's
     * icon.
     */
    public int playCount = 0;
    /**
     * Level result: 0 means collectibles were left, 1 means all were collected (which earns the
     * bonus), 2 means the tally screen is showing.
     */
    public int resultState = 0;
    /**
     * Selected row of the custom map slot list, 0..5.
     */
    public int selectedSlot;
    /**
     * 1 when the high score screen was entered from the pause menu; handleHighScoreKeys clears it
     * again on leaving.
     */
    public int tableFromGame;
    /**
     * Makes the high score screen insert totalScore into the table on its first update only.
     */
    public boolean needSave;
    /**
     * Music setting. choosingMusic stays true only for the first sound screen, which asks a yes or
     * no question instead of toggling.
     */
    public boolean musicOn = true;
    public boolean choosingMusic = true;
    public String aboutText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4 \r\u5ba2\u670d\u7535\u8bdd\uff1a010-5550100 \r\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example \r";
    /**
     * Top y of the help text in pixels. It starts at 60 and moves by ten lines per key press.
     */
    public int helpScroll;
    /**
     * Line width for the help and about text, leaving 10 pixels at each side of the screen.
     */
    public final int textWidth = getWidth() - 20;
    /**
     * Scroll position the off-screen help page was last drawn for; drawHelpText redraws only when
     * it differs from helpScroll.
     */
    public int helpCache;
    /**
     * Total text height measured on the last redraw, used to stop scrolling down.
     */
    public int helpHeight;
    public Image helpImage;
    /**
     * Scroll offset shared by drawStory and drawWrappedText; several screens reset it to 0.
     */
    public int textScroll;
    public boolean tipsOn;
    /**
     * Counts the passes made next to the tile above a dog; the dog tip shows on the second pass.
     */
    public int tipIndex;
    /**
     * Tip currently shown over the play screen, or null; while one is shown movement is blocked.
     */
    public String tipText;
    /**
     * One flag per entry of tips, set once that tip has shown; null when tips are off.
     */
    public boolean[] tipShown;
    public static String[] tips = {"\u5728\u6e38\u620f\u4e2d\u8fd9\u4e09\u7c7b\u9053\u5177\u90fd\u53ef\u4ee5\u589e\u52a0\u79ef\u5206",
            "\u76ae\u7403\u662f\u53ef\u4ee5\u63a8\u52a8\uff0c\u5728\u4e4b\u540e\u7684\u6e38\u620f\u4e2d\u76ae\u7403\u4f1a\u8ba9\u4f60\u5f88\u4f24\u8111\u7b4b\u3002",
            "\u524d\u65b9\u6709\u9897\u70b8\u5f39\uff0c\u63a8\u52a8\u70b8\u5f39\u70b8\u6389\u72d7\u72d7\uff0c\u53ef\u4ee5\u83b7\u5f97\u79ef\u5206\u3002\u63a8\u5b8c\u4e4b\u540e\u8bb0\u5f97\u8eb2\u8d77\u6765\u3002",
            "\u72d7\u72d7\u88ab\u70b8\u6b7b\u4e86\u3002\u73b0\u5728\u53ef\u4ee5\u7ee7\u7eed\u524d\u8fdb\u3002",
            "\u7ecf\u8fc7\u7761\u7740\u7684\u72d7\u4e4b\u540e\uff0c\u72d7\u4f1a\u9192\u6765\uff0c\u518d\u6b21\u7ecf\u8fc7\u65f6\u4f1a\u88ab\u72d7\u72d7\u54ac\u5230\u3002",
            "\u63a8\u52a8\u9aa8\u5934\u7ed9\u72d7\u72d7\u5403\uff0c\u4f7f\u5176\u5165\u7761\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002",
            "\u62fe\u53d6\u94a5\u5319\u53bb\u6253\u5f00\u95e8\u5427\u3002\u6ce8\u610f\u8eab\u4e0a\u6700\u591a\u53ea\u80fd\u643a\u5e26\u4e00\u628a\u94a5\u5319\u3002",
            "\u63a8\u52a8\u7535\u6c60\u8fde\u63a5\u53e6\u4e00\u5757\u7535\u6c60\uff0c\u53ef\u4ee5\u8ba9\u5176\u4e92\u76f8\u653e\u7535\u6d88\u5931\u5e76\u83b7\u5f97\u79ef\u5206\u3002",
            "\u5976\u74f6\u5206\u4e3a\u4e24\u79cd,\u84dd\u8272\u7684\u662f\u6b63\u5e38\u7684\u5976\u74f6\uff0c\u7d2b\u8272\u7684\u662f\u6709\u6bd2\u7684\u5976\u74f6\u3002\u53ea\u6709\u5c06\u84dd\u8272\u5976\u74f6\u559d\u6389\uff0c\u624d\u53ef\u4ee5\u8fc7\u5173\u3002",
            "\u63095\u53f7\u952e\u6216\u5bfc\u822a\u952e\u53ef\u6682\u505c\u6e38\u620f\uff0c\u79fb\u52a8\u65b9\u5411\u952e\u6d4f\u89c8\u5168\u56fe\u3002"};
    /**
     * Fake loading bar value 0..100. updateLoading advances it from the clock after the real work
     * is done.
     */
    public int loadProgress;
    public int loadTarget;
    /**
     * 0 before the load runs, 1 after it succeeded, 2 after it failed.
     */
    public byte loadStep;
    /**
     * Background cells drawn per screen: 7×9 cells of 36 pixels, covering 252×324.
     */
    public int screenCols = 7;
    public int screenRows = 9;
    /**
     * Selected shop row 0..2. The same index picks the item count from records 41..43 and the item
     * that tryPlace applies.
     */
    public int shopIndex;
    public static final short[] shopItemIds = {301, 319, 320};
    public static final String[] shopItemNames = {"超级炸弹", "时间机器", "封口胶"};
    public static final short[] shopIconIds = {321, 324, 322, 327, 325, 326};
    public String[] shopDescriptions = {"炸毁除墙外一切阻挡去路的物体", "时间回到初始值", "封住小狗的嘴巴"};
    public int shopSelected = -1;
    public String buyPrompt;
    public Actor placeSprite;
    /**
     * Result of tryPlace: the index of the sprite being animated, 0 for item 1, or -1 while still
     * aiming.
     */
    public int placeTarget;
    /**
     * Set to 1 by tryPlace so that consumeTile plays action 1 of the effect sheet instead of
     * action 0; consumeTile clears it.
     */
    public int placeFlag;
    /**
     * Step 0..3 of the current 9-pixel cursor move; 4 or more means idle and ready for the next
     * direction.
     */
    public int placeStep;
    public int placeDir;
    public boolean placeOk;
    /**
     * Object codes the bomb item can destroy; drawAim shows the confirm image while the cursor is
     * on one of them.
     */
    public int[] blockingIds;
    public short levelId;
    /**
     * Editor tool: 0 is the eraser, 1..14 are objects from itemImageIds, then one tool follows for
     * each ground type.
     */
    public int editTool;
    /**
     * Variant within an object tool; placeEditTile adds it to the object code.
     */
    public int editSub;
    public Actor editPreview;
    public int editCol;
    public int editRow;
    /**
     * When true the arrow keys change the tool instead of moving the cursor.
     */
    public boolean editMode;
    public boolean storageFull;
    public int blinkTick;
    /**
     * Map settings field: 0 name, 1 columns, 2 rows, 3..5 the red, green and blue sliders.
     */
    public int fieldSel;
    public String mapName;
    public int mapCols;
    public int mapRows;
    /**
     * Editor cursor colour. It is also written into bytes 5..7 of a saved custom map, and
     * loadMapRecord restores it from there.
     */
    public static int colorR = 175;
    public static int colorG = 219;
    public static int colorB = 245;
    public Actor[] previewSprites;
    /**
     * Level, state and score that hasSaved reads from records 5, 6 and 7.
     */
    public int savedLevel;
    public int savedState;
    public int savedScore;
    /**
     * Custom map slot names from records 8..13; "Null" marks a free slot.
     */
    public String[] saveNames;
    /**
     * High score table held in memory; entry i comes from records i+1, i+22 and i+29.
     */
    public int[] highScores;
    public int[] highScoreTypes;
    public String[] highScoreNames;
    /**
     * Initial scores written to records 1..7 when the store is first created.
     */
    public int[] defaultScores;
    private RecordStore recordStore;
    public MusicPlayer musicPlayer;
    public String musicName;
    public int chapterNo;
    public int stageNo;
    /**
     * Pause menu entries and their highlight images, index for index.
     */
    public int[] pauseMenuItems;
    public int[] pauseMenuAlt;
    public int[] chapterItems;
    public int[] chapterAltItems;
    /**
     * Images drawn for chapter entries that are not unlocked.
     */
    public int[] chapterLockedItems;
    /**
     * Level count reached; loaded from record 20 at start and raised by updateBest.
     */
    public static byte bestLevelCount = 0;
    public static int bestScore = 0;
    /**
     * Level a new-game run has reached. handleLevelEnd sets it while newGameFlag is true, and the
     * chapter map reads it when resumeFlag is 0.
     */
    public static byte storedLevel = 0;
    /**
     * 0 for a run started as a new game, 1 for a run started from the chapter map. It picks which
     * unlock count the chapter map uses and whether a chapter start restores its saved score.
     */
    public static byte resumeFlag = 0;
    public boolean newGameFlag;
    public int[] retryMenuItems;
    public int[] startMenuItems;
    /**
     * Four faded copies of the start menu background, used for its opening animation and then
     * dropped.
     */
    public Image[] fadeFrames;
    public int fadeFrame;
    public int overlayStep;
    /**
     * Positions (x, y) of the start menu overlay image, one pair for every two frames of its
     * slide.
     */
    public int[][] overlayOffsets;
    public Image menuBackground;
    public Image menuOverlay;
    /**
     * Separate store for purchase progress, holding one record per item from index 2.
     */
    public ChargeStore saveFile;
    public String storeId;
    /**
     * Purchase parameters for the item last prompted, filled by buildPurchaseText from
     * ChargeClient or by loadGame from the ChargeStore. smsEnabled adds one free message before
     * the paid ones, smsQuota is the number of paid messages, and smsSent and smsFreeUsed count
     * what has been sent.
     */
    public static boolean smsEnabled = false;
    public static byte smsQuota = 0;
    public static byte smsFreeUsed = 0;
    public static byte smsSent = 0;
    public static int smsPrice = 0;
    public static String smsNumber = null;
    public static String smsContent = null;
    public static String smsTitle = null;
    public static String smsBody = null;
    public static String smsNote = null;

    /**
     * Sets up the fields and runs init() on the calling thread. The game thread is started only
     * after that, so the record store and the first state are ready before the first update.
     */
    public GameCanvas(MainMidlet mid) {
        buyPrompt = " \u8d2d\u4e70\u6b64\u9053\u5177\uff085\u4e2a\uff09";
        placeTarget = -1;
        placeStep = 5;
        blockingIds = new int[]{56, 45, 49, 47, 52};
        saveNames = new String[6];
        highScores = new int[]{0, 0, 0, 0, 0, 0, 0};
        highScoreTypes = new int[]{5, 4, 3, 2, 1, 0, 0};
        highScoreNames = new String[]{"", "", "", "", "", "", ""};
        defaultScores = new int[]{42000, 40000, 35000, 30000, 25000, 20000, 10000};
        musicName = "";
        pauseMenuItems = new int[]{83, 93, 265, 81, 82, 78};
        pauseMenuAlt = new int[]{102, 197, 266, 100, 101, 98};
        chapterItems = new int[]{106, 105, 108, 110, 109, 107};
        chapterAltItems = new int[]{112, 111, 114, 116, 115, 113};
        chapterLockedItems = new int[]{252, 251, 254, 256, 255, 253};
        retryMenuItems = new int[]{93, 94};
        startMenuItems = new int[]{121, 83, 118, 80, 117, 81, 119, 78};
        fadeFrame = 0;
        overlayStep = 0;
        overlayOffsets = new int[][]{{200, -90}, {160, -70}, {160, -50}, {2, -30}, {2, 20}, {2, 10}, {2, 20}, {2, 10}};
        saveFile = new ChargeStore();
        storeId = "sbCharge";
        midlet = mid;
        keyAction = 0;
        lastKey = 0;
        running = true;
        init();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The record store must be open before savedLevelCount and savedBestScore read records 20 and
     * 21. Font.getFont(64, 0, 8) is the MIDP proportional, plain, small font. If the splash image
     * fails to load, the splash is skipped for the sound screen (13) with the main menu prepared
     * behind it. If the menu also fails, the state becomes 6, which ends the loop.
     */
    public final void init() {
        setFullScreenMode(true);
        state = -2;
        tickCount = 0;
        levelIndex = 0;
        font = Font.getFont(64, 0, 8);

        initRecordStore();
        preloadImages();
        bestLevelCount = (byte) savedLevelCount();
        bestScore = savedBestScore();

        // ScreenUtil's static size fields are filled here; most of the draw code reads them.
        ResourceCache.setup(ResourceCache.cache, 1000, 1000000);
        ScreenUtil.width = (short) getWidth();
        ScreenUtil.height = (short) getHeight();

        if (!loadSplash()) {
            state = 13;
            if (!openMainMenu(0)) {
                state = 6;
            }
        }
    }

    /**
     * Only the thread created in the constructor runs the loop, so any other call returns at once.
     * Each pass updates the current state, sleeps for the rest of a 30 ms frame, then repaints and
     * waits for the paint with serviceRepaints, so update and draw alternate strictly. An
     * exception is printed and the loop goes on with the next frame. When running turns false the
     * MIDlet is destroyed.
     */
    public final void run() {
        if (Thread.currentThread() == gameThread) {
            while (running) {
                // No sleep here: while paused the loop spins until paused is cleared.
                if (paused) {
                    continue;
                }
                try {
                    long start = System.currentTimeMillis();
                    frameCount++;
                    switch (state) {
                        case -2:
                            updateSplash();
                            break;
                        case -1:
                            updateRetryMenu();
                            break;
                        case 0:
                        case 14:
                        case 15:
                        case 17:
                            updateGame();
                            break;
                        case 1:
                            updateLevelSelect();
                            break;
                        case 2:
                        case 3:
                            handleLevelEnd();
                            updateResult();
                            break;
                        case 4:
                            updateBrowse();
                            clearPlayerHold();
                            break;
                        case 5:
                            updateMapEditor();
                            break;
                        case 6:
                            stopGame();
                            break;
                        case 7:
                            updateEditor();
                            updateEdit();
                            break;
                        case 9:
                            updateLoading();
                            break;
                        case 10:
                            handleHighScoreKeys();
                            saveIfNeeded();
                            break;
                        case 11:
                        case 38:
                            updateHelp();
                            break;
                        case 12:
                        case 16:
                            handleMenuKeys();
                            break;
                        case 13:
                            handleSoundToggle();
                            updateMusic();
                            break;
                        case 18:
                            handleExitConfirm();
                            break;
                        case 19:
                            handleNewGameConfirm();
                            break;
                        case 30:
                            handleMenuKeys();
                            break;
                        case 31:
                            handleStoryKeys();
                            break;
                        case 32:
                            handleBackToMenuConfirm();
                            break;
                        case 33:
                            updateShopDesc();
                            break;
                        case 34:
                            updateShop();
                            break;
                        case 35:
                            handleEndingKeys();
                            break;
                        case 36:
                            handleTablePrompt();
                            break;
                        case 37:
                            updateAim();
                            updatePlacement();
                            break;
                        case 39:
                            updateDialog();
                            handleDialogAction();
                            break;
                        default:
                            break;
                    }
                    long sleep;
                    // Example: an update that took 12 ms sleeps 18 ms; one that took 30 ms or more
                    // does not sleep at all.
                    if ((sleep = 30L - (System.currentTimeMillis() - start)) > 0L) {
                        Thread.sleep(sleep);
                    }
                    repaint();
                    serviceRepaints();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached after stopGame (state 6) has cleared running.
            midlet.destroyApp(false);
        }
    }

    /**
     * Maps the same state codes as run() to their draw methods; state 6 and unknown codes draw
     * nothing. Exceptions are printed so that one bad frame does not stop later paints.
     */
    public final void drawState(Graphics g) {
        try {
            switch (state) {
                case -2:
                    drawSplash(g);
                    break;
                case -1:
                    drawRetryMenu(g);
                    break;
                case 0:
                case 14:
                case 15:
                case 17:
                    drawGame(g);
                    break;
                case 1:
                    drawLevelSelect(g);
                    break;
                case 2:
                case 3:
                    drawResult(g);
                    break;
                case 4:
                    drawBrowse(g);
                    break;
                case 5:
                    drawMapEditor(g);
                    break;
                case 7:
                    drawEditor(g);
                    break;
                case 9:
                    drawLoading(g);
                    break;
                case 10:
                    drawHighScoreScreen(g);
                    break;
                case 11:
                case 38:
                    drawHelpText(g);
                    break;
                case 12:
                    drawCurrentMenu(g);
                    break;
                case 13:
                    drawSoundOption(g);
                    break;
                case 16:
                case 30:
                    drawMenu(g);
                    break;
                case 18:
                case 32:
                    drawConfirm(g);
                    break;
                case 19:
                    drawNewGameConfirm(g);
                    break;
                case 31:
                case 35:
                    drawStory(g);
                    break;
                case 33:
                case 34:
                    drawShop(g);
                    break;
                case 36:
                    drawTablePrompt(g);
                    break;
                case 37:
                    drawAim(g);
                    break;
                case 39:
                    drawDialog(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm screen for leaving play for the main menu (state 32). -22 cancels, and pauseTimer
     * adds the time spent here to the deadline so the level clock does not count it. -21 drops the
     * map cache and images and resets the timer. It then either asks for a name (when the default
     * name is set and the score reaches the lowest table entry) or inserts the score into the
     * table directly.
     */
    public final void handleBackToMenuConfirm() {
        switch (keyAction) {
            case -22:
                state = returnState;
                pauseTimer();
                unloadConfirmImages();
                break;
            case -21:
                // Dropping the map cache and the resource cache before the menu frees the memory
                // the level held.
                GameMap.cache = null;
                ResourceCache.clear();
                System.gc();
                pendingScore = 0;
                returnState = 12;
                state = 12;
                clearMenuImages();
                clearGame();
                unloadResult();
                resetTimer();
                unloadConfirmImages();
                // highScores[6] is the seventh and lowest entry, so reaching it means the score
                // will place in the table.
                if (playerName.equals("player") && totalScore >= highScores[6]) {
                    askForName();
                } else {
                    updateHighScores();
                }
                if (musicOn) {
                    playMusic("menu", 255, -1);
                }
                if (!openMainMenu(0)) {
                    state = 6;
                }
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * -21 resets the timer and sets state 6; the next loop pass calls stopGame, which closes the
     * record store and ends the loop.
     */
    public final void handleExitConfirm() {
        switch (keyAction) {
            case -22:
                pauseTimer();
                state = returnState;
                unloadConfirmImages();
                break;
            case -21:
                resetTimer();
                state = 6;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    public final void unloadConfirmImages() {
        ResourceCache.release(89);
        ResourceCache.release(imgNavLeft);
        ResourceCache.release(imgNavRight);
        ResourceCache.clear();
    }

    /**
     * Tiles the background, then draws the prompt image and the two soft-key button images at
     * fixed pixel positions; only the button row follows the screen height.
     */
    public final void drawConfirm(Graphics g) {
        for (int x = 0; x < screenCols; x++) {
            for (int y = 0; y < screenRows; y++) {
                Resource.draw(g, tileIds[3], x * 36, y * 36, 0);
            }
        }
        Resource.draw(g, 89, 30, 80, 0);
        Resource.draw(g, imgButton, 0, ScreenUtil.height - 50, 0);
        Resource.draw(g, imgNavLeft, 30, 273, 0);
        Resource.draw(g, imgButton, 135, ScreenUtil.height - 50, 0);
        Resource.draw(g, imgNavRight, 168, 273, 0);
    }

    /**
     * The soft keys -22 and -21 are matched as raw codes before getGameAction, which MIDP may
     * reject with IllegalArgumentException for keys it cannot map; the try block catches that.
     * Each branch sets keyAction only when the key differs from lastKey, so pressing the same key
     * again before a release does not fire twice. Each branch then records the key in lastKey.
     */
    public final void keyPressed(int k) {
        // Code 0 is ignored here and in keyReleased.
        if (k == 0) {
            return;
        }
        switch (k) {
            case -22:
                if (lastKey != -22) {
                    keyAction = -22;
                }
                lastKey = -22;
                return;
            case -21:
                if (lastKey != -21) {
                    keyAction = -21;
                }
                lastKey = -21;
                return;
            default:
                try {
                    switch (getGameAction(k)) {
                        case 1 /* UP */:
                            if (lastKey != 1) {
                                keyAction = 1;
                            }
                            lastKey = 1;
                            break;
                        case 2 /* LEFT */:
                            if (lastKey != 2) {
                                keyAction = 2;
                            }
                            lastKey = 2;
                            break;
                        case 5 /* RIGHT */:
                            if (lastKey != 5) {
                                keyAction = 5;
                            }
                            lastKey = 5;
                            break;
                        case 6 /* DOWN */:
                            if (lastKey != 6) {
                                keyAction = 6;
                            }
                            lastKey = 6;
                            break;
                        case 8 /* FIRE */:
                            if (lastKey != 8) {
                                keyAction = 8;
                            }
                            lastKey = 8;
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
        }
    }

    /**
     * Any release clears both fields, even while another key is still held, so continuous movement
     * stops until a new press.
     */
    public final void keyReleased(int k) {
        if (k == 0) {
            return;
        }
        keyAction = 0;
        lastKey = 0;
    }

    /**
     * Records in paintTime how many milliseconds drawState took.
     */
    public final void paint(Graphics g) {
        paintTime = System.currentTimeMillis();

        drawState(g);

        paintTime = System.currentTimeMillis() - paintTime;

        g.setColor(0);
    }

    /**
     * Closing the record store here is the last step before run() leaves its loop and destroys the
     * MIDlet.
     */
    public final void stopGame() {
        closeRecord();
        running = false;
    }

    /**
     * Asked when a new game starts while progress exists. -21 erases the unlock count and best
     * score (records 20 and 21) and the chapter start scores (records 36..40), then shows the
     * story screen (31). -22 returns to the main menu.
     */
    public final void handleNewGameConfirm() {
        switch (keyAction) {
            case -22:
                state = 12;
                if (!openMainMenu(0)) {
                    state = 19;
                }
                break;
            case -21:
                resetProgress();
                resetLevelStats();
                state = 31;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * Draws the prompt image centred on the screen, with the two soft-key buttons on a row at y
     * 270.
     */
    public final void drawNewGameConfirm(Graphics g) {
        for (int px = 0; px < screenCols; px++) {
            for (int py = 0; py < screenRows; py++) {
                Resource.draw(g, tileIds[3], px * 36, py * 36, 0);
            }
        }
        Resource.draw(g, imgLogo, (ScreenUtil.width - Resource.get(imgLogo).getWidth()) / 2,
                (ScreenUtil.height - Resource.get(imgLogo).getHeight()) / 2, 0);
        Resource.draw(g, imgButton, 0, 270, 0);
        Resource.draw(g, imgNavLeft, 30, 273, 0);
        Resource.draw(g, imgButton, 125, 270, 0);
        Resource.draw(g, imgNavRight, 160, 273, 0);
    }

    /**
     * Pauses the game thread before handing over to the MIDlet's name entry, so no update runs
     * while that screen is up; the loop resumes only once paused is cleared.
     */
    public final void askForName() {
        paused = true;
        midlet.enterHighScore();
    }

    /**
     * Shown once the score first reaches the table (see consumeTile). -22 goes back to
     * returnState, which consumeTile set to the play state; -21 or FIRE asks for a name.
     */
    public final void handleTablePrompt() {
        switch (keyAction) {
            case -22:
                state = returnState;
                break;
            case -21:
            case 8:
                askForName();
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    public final void drawTablePrompt(Graphics g) {
        for (int x = 0; x < screenCols; x++) {
            for (int y = 0; y < screenRows; y++) {
                Resource.draw(g, tileIds[0], x * 36, y * 36, 0);
            }
        }
        Resource.draw(g, imgTitle, 30, ScreenUtil.height / 2 - 50, 0);
        Resource.draw(g, imgArrow, 0, ScreenUtil.height - 50, 0);
        Resource.draw(g, imgArrow, ScreenUtil.width - 70, ScreenUtil.height - 50, 0);
        Resource.draw(g, imgNavLeft, 15, ScreenUtil.height - 50, 0);
        Resource.draw(g, imgNavRight, ScreenUtil.width - 55, ScreenUtil.height - 50, 0);
    }

    /**
     * The first -21, either pressed or injected by drawSplash after 3 s, only moves to stage 1.
     * The second leaves the splash for the sound screen (13), prepares the main menu behind it,
     * and starts the menu music when music is on.
     */
    private void updateSplash() {
        switch (keyAction) {
            case -21:
                if (splashStage == 0) {
                    splashStage = 1;
                    break;
                }
                returnState = -2;
                state = 13;
                clearSplash();
                if (!openMainMenu(0)) {
                    state = 6;
                }
                if (musicOn) {
                    playMusic("menu", 255, -1);
                }
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * The splash timing runs in paint. After 3000 ms in stage 0 this loads the second logo images,
     * restarts splashStart and injects -21 so that updateSplash moves to stage 1. After 1000 ms in
     * stage 1 it injects -21 again to leave. In stage 1 logoOverlay is tiled on a 32-pixel grid
     * one cell past screenCols×screenRows, that is 8×10 cells covering 256×320. logoBase is drawn
     * centred on top (anchor 3 = HCENTER|VCENTER).
     */
    public final void drawSplash(Graphics g) {
        if (System.currentTimeMillis() - splashStart > 3000L && splashStage == 0) {
            try {
                logoBase = ScreenUtil.loadImage("/logo0.png");
                logoOverlay = ScreenUtil.loadImage("/logo1.png");
                splashStart = System.currentTimeMillis();
                keyAction = -21;
            } catch (Exception e) {
                clearSplash();
                e.printStackTrace();
            }
        }
        if (splashStage == 1 && System.currentTimeMillis() - splashStart > 1000L) {
            keyAction = -21;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, ScreenUtil.width, ScreenUtil.height);
        if (splashStage == 1) {
            for (int col = 0; col < screenCols + 1; col++) {
                for (int row = 0; row < screenRows + 1; row++) {
                    g.drawImage(logoOverlay, col * 32, row * 32, 20);
                }
            }
        }
        g.drawImage(logoBase, getWidth() / 2, getHeight() / 2, 3);
    }

    /**
     * Returns false when the first logo cannot be loaded, which lets init skip the splash.
     */
    public final boolean loadSplash() {
        try {
            returnState = -2;
            splashStage = 0;
            logoBase = ScreenUtil.loadImage("/dlogo.png");
            splashStart = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            clearSplash();
            e.printStackTrace();
            return false;
        }
    }

    public final void clearSplash() {
        logoBase = null;
        logoOverlay = null;
    }

    /**
     * Resetting tickCount and menuReady makes drawMenu hold back input for the first frames of
     * each newly opened menu.
     */
    public final boolean setMenu(int[] items, int[] alts, int cursor) {
        try {
            menuReady = false;
            tickCount = 0;
            menuItems = items;
            menuAltItems = alts;
            menuCursor = cursor;
            return true;
        } catch (Exception e) {
            unloadMenu();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the purchase dialog at the confirmation stage for an item index into itemNames and
     * the given price; callers then set messages[0] with buildPurchaseText.
     */
    public final void setDialog(int item, int price) {
        selectedItem = item;
        selectedPrice = price;
        smsState = 0;
        smsStage = 1;
    }

    /**
     * Polls the SmsSender each frame once it has stopped sending. On success (result 0) the free
     * message is used first if one is offered; after that smsSent counts paid messages until it
     * reaches smsQuota. Each step is written to the ChargeStore by saveGame, and the finished
     * purchase's record is removed with deleteGame. Results 1 and 2 return to the confirmation
     * stage. Example with quota 2 and a free message: send 1 is free, send 2 makes smsSent 1, send
     * 3 makes smsSent 2 and completes the purchase.
     */
    public final void updateDialog() {
        if (smsDialog != null && !smsDialog.sending) {
            if (smsDialog.result == 0) {
                // smsFreeUsed 0 means the free message is still due; it is sent before any paid
                // one.
                if (smsEnabled && smsFreeUsed == 0) {
                    smsFreeUsed = 1;
                    saveGame(storeId, selectedItem);
                    // The prompt is rebuilt so that its sent and remaining counts are current for
                    // the next confirmation.
                    messages[0] = buildPurchaseText(itemNames[selectedItem], (short) selectedItem, selectedPrice);
                } else {
                    smsSent++;
                    if (smsSent >= smsQuota) {
                        smsState = 1;
                        deleteGame(storeId, selectedItem);
                    } else {
                        saveGame(storeId, selectedItem);
                        messages[0] = buildPurchaseText(itemNames[selectedItem], (short) selectedItem, selectedPrice);
                    }
                }
                smsDialog = null;
                smsStage = 3;
                return;
            }
            if (smsDialog.result == 1 || smsDialog.result == 2) {
                smsStage = 1;
                smsDialog = null;
            }
        }
    }

    /**
     * -22 is ignored while sending and after a success. Declining from the shop returns to the
     * shop; declining the level purchase returns to the main menu and clears records 20 and 21
     * with resetProgress. -21 in stage 1 starts a send, using the free number and content while
     * the free message is unused. -21 in stage 3 either goes back to stage 1 for the next message
     * or, once smsState is 1, grants the purchase.
     */
    public final void handleDialogAction() {
        switch (keyAction) {
            case -22:
                if (smsStage != 2 && smsStage != 3) {
                    // returnState 34 marks a purchase started from the shop.
                    if (returnState == 34) {
                        state = returnState;
                        break;
                    }
                    state = 12;
                    if (musicOn) {
                        playMusic("menu", 255, -1);
                    }
                    resetProgress();
                    if (!openMainMenu(0)) {
                        state = 6;
                    }
                }
                break;
            case -21:
                if (smsStage == 1) {
                    if (smsEnabled && smsFreeUsed == 0) {
                        smsDialog = new SmsSender(smsContent, smsNumber, 1);
                    } else {
                        smsDialog = new SmsSender(smsBody, smsTitle, 1);
                    }
                    smsDialog.send();
                    smsStage = 2;
                }
                // Checked after the stage-1 branch; since that branch moves to stage 2, one press
                // never runs both branches.
                if (smsStage == 3) {
                    if (smsState == 0) {
                        smsStage = 1;
                        break;
                    }
                    if (smsState > 0) {
                        if (returnState == 34) {
                            state = returnState;
                            addLevelStat(shopIndex);
                            break;
                        }
                        // The purchase gate comes after level index 2, so granting it loads the
                        // next level. Writing "false" to record 45 stops handleLevelEnd from
                        // asking again.
                        levelIndex++;
                        startLoad(9);
                        setRecordString(45, "false");
                    }
                }
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * Tiles are counted by rounding up: width 240 gives 6 full tiles plus one partial, 7 in all.
     * Stage 1 shows the prompt with two soft-key labels; stage 3 shows the success message with
     * only the left label.
     */
    public final void drawDialog(Graphics g) {
        int tilesX = ScreenUtil.width / 36 + (ScreenUtil.width % 36 != 0 ? 1 : 0);
        int tilesY = ScreenUtil.height / 36 + (ScreenUtil.height % 36 != 0 ? 1 : 0);
        for (int x = 0; x < tilesX; x++) {
            for (int y = 0; y < tilesY; y++) {
                Resource.draw(g, tileIds[3], x * 36, y * 36, 0);
            }
        }
        if (smsStage == 2) {
            g.drawString("正在发送中.......", 30, ScreenUtil.height / 2, 0);
            return;
        }
        if (smsStage == 1 || smsStage == 3) {
            drawWrappedText(g, smsStage == 1 ? messages[0] : messages[1], 20, 10, ScreenUtil.width - 30,
                    ScreenUtil.height - 30);
            g.drawString("是", 10, ScreenUtil.height - 20, 0);
            if (smsStage == 1) {
                g.drawString("否", ScreenUtil.width - 25, ScreenUtil.height - 20, 0);
            }
        }
    }

    /**
     * Input is dropped until menuReady is set. -22 runs command 10 when the first entry is 10,
     * otherwise menuArg if it is set. -21 and FIRE run the entry under the cursor; for menuType 3
     * they run the first entry, because that layout ties its two entries to the two soft keys. For
     * menu types 0 and 4, returnState is set to 12 before the command runs. The cursor keys wrap:
     * UP on entry 0 of 8 selects entry 7.
     */
    public final void handleMenuKeys() {
        if (!menuReady) {
            keyAction = 0;
            return;
        }
        if (keyAction != 0) {
            switch (keyAction) {
                case -22:
                    // Menus whose first entry is command 10 run it on -22, whatever menuArg holds.
                    if (menuItems[0] == 10) {
                        runCommand(10);
                        break;
                    }
                    if (menuArg != 0) {
                        runCommand(menuArg);
                    }
                    break;
                case -21:
                case 8:
                    if (menuType == 3) {
                        runCommand(menuItems[0]);
                        break;
                    }
                    if (menuType == 0 || menuType == 4) {
                        returnState = 12;
                    }
                    runCommand(menuItems[menuCursor]);
                    clearMenuImages();
                    break;
                case 1:
                case 2:
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuItems.length - 1;
                    }
                    break;
                case 5:
                case 6:
                    menuCursor++;
                    if (menuCursor > menuItems.length - 1) {
                        menuCursor = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        keyAction = 0;
    }

    /**
     * Draws one of five menu layouts chosen by menuType: 0 plain, 1 list, 2 chapter map, 3
     * two-button confirm, 4 start menu over its animated background. It also counts the frames
     * that gate input in handleMenuKeys.
     */
    public final void drawMenu(Graphics g) {
        // Example: setMenu zeroes tickCount, so input opens on the sixth paint, at least 180 ms at
        // 30 ms per frame.
        tickCount++;
        if (tickCount > 5) {
            menuReady = true;
        } else {
            menuReady = false;
        }
        if (menuType == 1 || menuType == 2) {
            for (int x = 0; x < screenCols; x++) {
                for (int y = 0; y < screenRows; y++) {
                    Resource.draw(g, tileIds[2], x * 36, y * 36, 0);
                }
            }
        }
        if (menuType != 0 && menuType != 4) {
            if (menuType == 1) {
                Resource.draw(g, menuBgImage, 15, 40, 0);
                // Example for a 240×320 screen with six entries: left = (240 - 105) / 2 = 67 and
                // top = (320 - 180 + 5) / 2 = 72, with rows 29 pixels apart.
                int left = (ScreenUtil.width - 105) / 2;
                int top = (ScreenUtil.height - 30 * menuItems.length + 5) / 2;
                for (int i = 0; i < menuItems.length; i++) {
                    int image = menuItems[i];
                    if (i == menuCursor && menuAltItems != null && i < menuAltItems.length) {
                        image = menuAltItems[i];
                    }
                    Resource.draw(g, image, left, top + i * 29, 0);
                }
                return;
            }
            if (menuType == 2) {
                Resource.draw(g, menuBgImage, 15, 0, 0);
                int[][] labelPos = {{187, 28}, {5, 14}, {5, 139}, {143, 130}, {143, 264}, {5, 205}};
                int[][] playerPos = {{20, 280}, {120, 262}, {169, 190}, {108, 161}, {40, 78}, {160, 70}};
                byte unlocked = resumeFlag == 0 ? storedLevel : bestLevelCount;
                // first is the lowest cursor value allowed. Example: unlocked 7 gives 7 / 5 = 1
                // and first = 4, so only cursors 5 and 4 can be chosen; they start levels 0 and 5.
                // A cursor that wrapped round to 0 is pulled back up to 4 here.
                int first = 5 - unlocked / 5;
                if (menuCursor < first) {
                    menuCursor = first;
                }
                // The marker stands at playerPos[5 - menuCursor], so cursor 5 puts it at
                // playerPos[0].
                player.setPosition(playerPos[5 - menuCursor][0], playerPos[5 - menuCursor][1]);
                player.update();
                player.paint(g, 0);
                for (int i = 0; i < menuItems.length; i++) {
                    int index = menuItems.length - 1 - i;
                    int image = menuItems[index];
                    if (index > unlocked / 5) {
                        image = chapterLockedItems[index];
                    } else if (i == menuCursor && menuAltItems != null && i < menuAltItems.length) {
                        image = menuAltItems[index];
                    }
                    Resource.draw(g, image, labelPos[i][0], labelPos[i][1], 0);
                }
                return;
            }
            if (menuType == 3) {
                // Confirm layout: the background is centred, menuItems[0] sits at the bottom left
                // for -21, and menuItems[1] sits at the bottom right for the command in menuArg
                // that -22 runs.
                Resource.draw(g, menuBgImage, (ScreenUtil.width - Resource.get(menuBgImage).getWidth()) / 2,
                        (ScreenUtil.height - Resource.get(menuBgImage).getHeight()) / 2, 0);
                Resource.draw(g, menuItems[0], 6, ScreenUtil.height - 30, 0);
                Resource.draw(g, menuItems[1], ScreenUtil.width - 120, ScreenUtil.height - 30, 0);
            }
            return;
        }
        Resource.draw(g, menuBgImage, 0, 0, 0);
        if (menuType == 4) {
            loadMenuBackground();
            // The first 7 frames fade in through the four precomputed images, two frames each. The
            // overlay then steps through overlayOffsets every two frames and stops on the last entry.
            if (fadeFrame <= 6) {
                g.drawImage(fadeFrames[fadeFrame / 2], 42, 84, 0);
                fadeFrame++;
            } else {
                clearFadeFrames(0);
                g.drawImage(menuBackground, 42, 84, 0);
            }
            if (fadeFrame > 6) {
                g.drawImage(menuOverlay, overlayOffsets[overlayStep / 2][0], overlayOffsets[overlayStep / 2][1], 0);
                if (overlayStep < (overlayOffsets.length - 1) * 2) {
                    overlayStep++;
                }
            }
            Resource.draw(g, 19, 20, 275, 0);
            Resource.draw(g, 19, 185, 275, 0);
        }
        // Only the selected entry is drawn, centred above the bottom edge; 105 is the width used
        // when the resource is not an ImageResource. Example: a 90-pixel image on a 240-pixel
        // screen goes to x 75.
        Resource item = Resource.load(menuItems[menuCursor]);
        int itemWidth = 105;
        if (item instanceof ImageResource) {
            itemWidth = ((ImageResource) item).getWidth();
        }
        Resource.draw(g, menuItems[menuCursor], (ScreenUtil.width - itemWidth) / 2, ScreenUtil.height - 40, 0);
    }

    /**
     * Releases the background (skipped for the -1 used by plain menus) and every entry and
     * highlight image from ResourceCache. menuBackground is dropped here, but menuOverlay and
     * fadeFrames are kept.
     */
    public final void clearMenuImages() {
        if (menuBgImage >= 0) {
            ResourceCache.release(menuBgImage);
        }
        menuBackground = null;
        for (int i = 0; i < menuItems.length; i++) {
            ResourceCache.release(menuItems[i]);
        }
        if (menuAltItems != null) {
            for (int i = 0; i < menuAltItems.length; i++) {
                ResourceCache.release(menuAltItems[i]);
            }
        }
    }

    /**
     * initialIndex 0 picks the default entry: 1 when record 20 holds progress, else 0. Callers
     * coming back from a sub-screen pass the index of the entry that opened it (2 sound, 3 chapter
     * map, 4 high scores, 5 help), so the cursor lands back on it.
     */
    public final boolean openMainMenu(int initialIndex) {
        try {
            menuType = 4;
            menuBgImage = 103;
            menuArg = 0;
            if (savedLevelCount() > 0 && initialIndex == 0) {
                return setMenu(startMenuItems, null, 1);
            }
            if (savedLevelCount() == 0 && initialIndex == 0) {
                return setMenu(startMenuItems, null, 0);
            }
            return setMenu(startMenuItems, null, initialIndex);
        } catch (Exception e) {
            unloadMenu();
            e.printStackTrace();
            return false;
        }
    }

    public final void drawCurrentMenu(Graphics g) {
        drawMenu(g);
    }

    public final void unloadMenu() {
        clearMenuImages();
    }

    /**
     * Runs a command code, usually the image id of the chosen menu entry. Most screen changes set
     * state first, then release the menu images, then load the new screen's data. When that load
     * fails the code falls back to the main menu, and to state 6 if even that fails.
     */
    public final void runCommand(int cmd) {
        switch (cmd) {
            case 0:
                startLoad(0);
                return;
            case 1:
                state = 1;
                unloadMenu();
                if (!loadSaves()) {
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                        return;
                    }
                }
                break;
            case 2:
                state = 5;
                unloadMenu();
                if (!loadMapEditor()) {
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                        return;
                    }
                }
                break;
            case 3:
                state = 13;
                unloadMenu();
                return;
            case 4:
                // The score is written to the table here, before the exit confirm, because -21 on
                // that screen ends the program.
                totalScore += pendingScore;
                pendingScore = 0;
                updateHighScores();
                state = 18;
                clearMenuImages();
                return;
            case 5:
                state = 11;
                unloadMenu();
                if (!createHelpImage()) {
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                        return;
                    }
                }
                break;
            case 6:
                state = 10;
                unloadMenu();
                if (!loadHighScores()) {
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                        return;
                    }
                }
                break;
            case 7:
                // saveProgress writes the level, a return code and the score to records 5, 6 and
                // 7; hasSaved reads them back for command 8.
                saveProgress();
                state = returnState;
                clearMenuImages();
                return;
            case 8:
                if (hasSaved()) {
                    // A saved level past the last stage starts no load; only the score is
                    // restored.
                    if (savedLevel < levelIds.length) {
                        startLoad(8);
                    }
                    totalScore = savedScore;
                    return;
                }
                break;
            case 9:
                startLoad(9);
                return;
            case 10:
            case 83:
                // From the main menu with progress saved, this resumes at the saved unlock count:
                // levelIndex becomes record 20 and totalScore record 21. Anywhere else it returns
                // to the paused screen and pushes the deadline forward by the paused time.
                if (state == 12 && savedLevelCount() > 0) {
                    levelIndex = savedLevelCount();
                    totalScore = savedBestScore();
                    playerName = "player";
                    playCount = 0;
                    newGameFlag = true;
                    initTips();
                    resetTimer();
                    // Resuming past level 3 keeps tips off.
                    if (levelIndex > 3) {
                        tipsOn = false;
                    }
                    startLoad(9);
                    return;
                }
                state = returnState;
                pauseTimer();
                clearMenuImages();
                if (menuType == 2) {
                    openMainMenu(3);
                    return;
                }
                break;
            case 11:
                totalScore += pendingScore;
                updateHighScores();
                pendingScore = 0;
                state = 12;
                clearMenuImages();
                clearGame();
                unloadResult();
                if (!openMainMenu(0)) {
                    state = 6;
                    return;
                }
                break;
            case 12:
                // Retry: campaign levels are rebuilt from levelIds; custom maps are rebuilt from
                // their record slot without the loading screen.
                if (loadMode == 0) {
                    state = 0;
                    resetTimer();
                    clearMenuImages();
                    unloadResult();
                    if (!loadStage(levelIndex)) {
                        state = 12;
                        if (!openMainMenu(0)) {
                            state = 6;
                            return;
                        }
                    }
                    break;
                }
                if (loadMode == 1) {
                    state = 17;
                    clearMenuImages();
                    // The GameMap is built from levelId, and loadMapRecord then replaces its grids
                    // from the slot record.
                    map = new GameMap(levelId);
                    loadMapRecord(selectedSlot + 1);
                    resetSprites();
                    loadSprites(map.objects, true);
                    centerOnPlayer();
                    state = 17;
                    loadMode = 1;
                    return;
                }
                break;
            case 13: {
                // findEmptySlot returns a 1-based slot, so slot 1 writes its name to record 8 and
                // its grid to record 14.
                int slot;
                if ((slot = findEmptySlot()) > -1) {
                    saveLevelSlot(slot);
                    saveMapRecord(slot);
                    state = 12;
                    leaveGame();
                    clearMenuImages();
                    openMainMenu(0);
                    return;
                }
                // All six slots are in use: control goes back to the editor, which shows a
                // full-storage warning.
                storageFull = true;
                state = 7;
                clearMenuImages();
                return;
            }
            case 14:
                // "Null" is the free-slot marker written by initRecordStore and by command 15.
                if (!saveNames[selectedSlot].equals("Null")) {
                    try {
                        clearMenuImages();
                        map = new GameMap(levelId);
                        loadMapRecord(selectedSlot + 1);
                        resetSprites();
                        loadSprites(map.objects, true);
                        centerOnPlayer();
                        state = 17;
                        loadMode = 1;
                        return;
                    } catch (Exception e) {
                        state = 12;
                        openMainMenu(0);
                        e.printStackTrace();
                        return;
                    }
                }
                break;
            case 15: {
                // Deleting a slot only overwrites its name with "Null"; its grid in records 14..19
                // stays until the slot is saved again.
                mapName = "Null";
                saveLevelSlot(selectedSlot + 1);
                clearMenuImages();
                state = 1;
                loadSaves();
                return;
            }
            case 78:
                // returnState stays 0 when the command comes from play, so cancelling the confirm
                // returns to the level.
                if (returnState != 0) {
                    returnState = state;
                }
                totalScore += pendingScore;
                pendingScore = 0;
                state = 18;
                clearMenuImages();
                return;
            case 80:
                if (returnState != 0) {
                    returnState = state;
                }
                // Marks this run as started from the chapter map. updateLoading then restores the
                // chosen chapter's saved start score, and the map uses the best unlock count.
                resumeFlag = 1;
                state = 30;
                playerName = "player";
                playCount = 0;
                totalScore -= pendingScore;
                openChapterMenu(10);
                return;
            case 81:
                if (returnState != 0) {
                    returnState = state;
                }
                state = 11;
                unloadMenu();
                if (!createHelpImage()) {
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                        return;
                    }
                }
                break;
            case 82:
                state = 32;
                clearMenuImages();
                return;
            case 93:
            case 197:
                if (loadMode == 0) {
                    state = 0;
                    resetTimer();
                    clearMenuImages();
                    unloadResult();
                    if (!loadStage(levelIndex)) {
                        state = 12;
                        if (!openMainMenu(0)) {
                            state = 6;
                        }
                    }
                } else if (loadMode == 1) {
                    state = 17;
                    clearMenuImages();
                    map = new GameMap(levelId);
                    loadMapRecord(selectedSlot + 1);
                    resetSprites();
                    loadSprites(map.objects, true);
                    centerOnPlayer();
                    state = 17;
                    loadMode = 1;
                }
                // The points earned in the abandoned attempt were added to both pendingScore and
                // totalScore, so they are subtracted here. Example: a total of 500 with 120
                // pending becomes 380.
                totalScore -= pendingScore;
                pendingScore = 0;
                return;
            case 94:
                totalScore += pendingScore;
                pendingScore = 0;
                returnState = 12;
                state = 12;
                clearMenuImages();
                clearGame();
                unloadResult();
                if (playerName.equals("player") && totalScore >= highScores[6]) {
                    askForName();
                } else {
                    updateHighScores();
                }
                if (musicOn) {
                    playMusic("menu", 255, -1);
                }
                if (!openMainMenu(0)) {
                    state = 6;
                    return;
                }
                break;
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
                // Chapter starts go through the loading screen; updateLoading maps each code to
                // the first level of its chapter.
                startLoad(cmd);
                return;
            // Falls through to case 117. 265 opens the same screen but marks tableFromGame, so
            // leaving it returns to the paused game instead of the menu.
            case 265:
                tableFromGame = 1;
            case 117:
                state = 10;
                needSave = true;
                unloadMenu();
                // From the pause menu the high score screen opens even if the table failed to
                // load.
                if (!loadHighScores() && tableFromGame != 1) {
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                        return;
                    }
                }
                break;
            case 118:
                state = 13;
                unloadMenu();
                return;
            case 119:
                try {
                    // Asks the platform to open an external address; a failure is only printed.
                    midlet.platformRequest("http://wap.games.example");
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 121:
                // A new game clears the name, the chapter count, the score and the table prompt.
                // With no saved progress it goes straight to the story; otherwise the confirm
                // screen asks first, because -21 there erases the progress.
                newGameFlag = true;
                playerName = "player";
                playCount = 0;
                tablePromptArmed = true;
                resumeFlag = 0;
                textScroll = 0;
                totalScore = 0;
                if (savedLevelCount() == 0) {
                    state = 31;
                } else {
                    state = 19;
                }
                unloadMenu();
                initTips();
                return;
            case 151:
                startLoad(151);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the chapter map. An animated player actor marks the cursor, the cursor starts at the
     * last entry (5, which starts level 0), and arg becomes the command that -22 runs.
     */
    public final void openChapterMenu(int arg) {
        player = new Actor(Resource.getAnimation(28), 0, 0, 0);
        player.setFrame(3, 0);
        player.playAction(3, -1);
        setMenu(chapterItems, chapterAltItems, 0);
        menuType = 2;
        menuCursor = chapterItems.length - 1;
        menuBgImage = 104;
        menuArg = arg;
    }

    public final void resetSprites() {
        animPhase = 0;
        animIdx = 0;
        hasKey = false;
        // 14 object tool images, all set to image 55 here; the dog case in updateSprites also uses
        // entry 6 as the look of an eaten bone.
        itemImageIds = new short[14];
        for (int i = 0; i < itemImageIds.length; i++) {
            itemImageIds[i] = 55;
        }
    }

    /**
     * Rebuilds the current stage for a retry. Unlike startGame, it leaves the caches, the music,
     * pendingScore and the loaded high score table as they are.
     */
    public final boolean loadStage(int stage) {
        try {
            map = new GameMap(0, 0, levelIds[stage]);
            resetSprites();
            loadSprites(map.objects, true);
            centerOnPlayer();
            return true;
        } catch (Exception e) {
            clearGame();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears the caches and menu background before building a stage to free memory. It then loads
     * the effect sheet (248) that consumeTile reuses. A failure drops the level and turns tips off.
     */
    public final boolean startGame(int stage) {
        try {
            ResourceCache.clear();
            clearFadeFrames(1);
            System.gc();
            Resource.load(248);
            if (musicOn) {
                playMusic("game", 255, -1);
            }
            map = new GameMap(0, 0, levelIds[stage]);
            // pendingScore restarts at 0 for the new level, while totalScore carries over.
            pendingScore = 0;
            resetSprites();
            // The table is loaded so that consumeTile can compare the running total with
            // highScores[6].
            loadHighScoreTable();
            loadSprites(map.objects, true);
            centerOnPlayer();
            return true;
        } catch (Exception e) {
            clearGame();
            e.printStackTrace();
            tipsOn = false;
            return false;
        }
    }

    /**
     * One play frame. startTimer starts the 3-minute clock on the first frame of a level. In state
     * 0 either the current step continues or new input is read; sprites, the map and the removal
     * of finished effects then run in every play state. The phase is captured first, so the end
     * checks use the phase this frame began with. getTimeText, called by the end check, also
     * refreshes nowTime, which pauseTimer relies on.
     */
    public final void updateGame() {
        startTimer();
        int phase = animPhase;
        if (state == 0) {
            // moveDir above 0 means a step is under way; input is read only between steps.
            if (player.moveDir > 0) {
                player.placed = true;
                advanceAnim();
            } else {
                handleGameInput();
            }
        }
        updateSprites();
        map.update();
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                // A consumed sprite is removed once its effect has stopped animating or has
                // outlived its duration, for example 8 frames after consumeTile.
                if (sprites[i].removing
                        && (!sprites[i].animating || frameCount - sprites[i].startTime > sprites[i].duration)) {
                    sprites[i].visible = false;
                    sprites[i] = null;
                } else {
                    sprites[i].update();
                }
            }
        }
        updateMoveTimer();
        // State 14 is the losing sequence and ends when the phase reaches 4. Running out of time
        // ends any play state the same way, with the retry menu.
        if (state == 14 && phase == 4 || getTimeText().equals("OVER")) {
            state = -1;
            clearGame();
            openRetryMenu();
            return;
        }
        // State 15 is the winning sequence. drawGame sets phase 3 when its 15-frame animation
        // ends, and the result screen then applies the bonus.
        if (state == 15 && phase == 3) {
            state = 2;
            clearGame();
            applyBonus();
            return;
        }
    }

    /**
     * Idle animation: 20 frames (at least 600 ms) after a step ends, the player plays action 4 or
     * 5, chosen by facing (action 2 or not). When that animation finishes the player returns to
     * standing action 0 or 1. While status is 1, which is set when a step starts, the actor is not
     * updated here; advanceAnim sets its frames directly.
     */
    private void updateMoveTimer() {
        if (moveTimer >= 0) {
            moveTimer++;
            if (moveTimer >= 20) {
                player.status = 2;
            }
            if (moveTimer == 20 && player.status == 2) {
                moveTimer = -1;
                if (player.action == 2) {
                    player.playAction(4, 0);
                } else {
                    player.playAction(5, 0);
                }
            }
        }
        if (player.action == 4 && !player.animating) {
            player.playAction(0, -1);
            player.status = 0;
        } else if (player.action == 5 && !player.animating) {
            player.playAction(1, -1);
            player.status = 0;
        }
        if (player.status != 1) {
            player.update();
        }
    }

    /**
     * -22 opens the pause menu: a list with resume as its back command for campaign levels, or a
     * plain three-entry menu for custom maps. -21 opens the shop. FIRE dismisses an open tip, or
     * with no tip opens the map browse view. Movement reads lastKey, so holding a direction walks
     * tile after tile.
     */
    public final void handleGameInput() {
        switch (keyAction) {
            case -22:
                // returnState 0 tells the screens opened from here to come back to play.
                returnState = 0;
                state = 16;
                if (loadMode == 0) {
                    setMenu(pauseMenuItems, pauseMenuAlt, 0);
                    menuType = 1;
                    menuBgImage = 79;
                    menuArg = 10;
                    break;
                }
                if (loadMode == 1) {
                    setMenu(new int[]{10, 11, 4}, null, 0);
                    menuType = 0;
                    menuBgImage = -1;
                    menuArg = 0;
                }
                break;
            case -21:
                resetShopSel(34);
                returnState = 0;
                state = 34;
                keyAction = 0;
                break;
            case 8:
                if (tipsOn && tipText != null) {
                    textScroll = 0;
                    tipText = null;
                } else if (tipText == null) {
                    state = 4;
                    returnState = 0;
                }
                keyAction = 0;
                break;
            default:
                break;
        }
        int key = lastKey;
        switch (lastKey) {
            case 1:
            case 2:
            case 5:
            case 6:
                // Pressing a direction cancels the idle countdown.
                moveTimer = -1;
                break;
            default:
                break;
        }
        // A successful move marks the player as moving and takes the first animation phase in the
        // same frame; a refused move right after a step starts the idle countdown instead.
        if (movePlayer(lastKey)) {
            player.status = 1;
            player.moveDir = key;
            if (state == 0) {
                advanceAnim();
            }
        } else if (player.status == 1 && moveTimer < 0) {
            moveTimer = 0;
        }
        keyAction = 0;
    }

    /**
     * Draws the map, sprites, popups, the bomb countdown, the win and loss animations and the HUD.
     * In state 0 the player is painted after the sprites so it stays on top; in the other states
     * it is painted before them.
     */
    public final void drawGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        map.paint(g);
        if (!player.placed) {
            // Screen position from the tile: x = column × tileWidth + mapPad + 2 - map.x. Example
            // with 36-pixel tiles and 10 columns: tile 23 is column 3, row 2, giving x = 108 + 20
            // - map.x and y = 72 + 18 - map.y.
            player.x = player.tile % map.columns() * map.tileWidth() + mapPad + 2 - map.x;
            player.y = player.tile / map.columns() * map.tileHeight() + mapPad - map.y;
            player.placed = true;
        }
        if (state != 0) {
            player.paint(g, 0);
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                int col = sprites[i].tile % map.columns();
                int row = sprites[i].tile / map.columns();
                // A quick test against the map's visible tile window comes first, then a pixel
                // overlap test with the screen before painting. A sprite being pushed (placed
                // true) keeps the pixel position that advanceAnim gives it.
                if (col >= map.firstCol && col < map.firstCol + map.viewWidth / map.tileWidth() && row >= map.firstRow
                        && row < map.firstRow + map.viewHeight / map.tileHeight()) {
                    if (!sprites[i].placed) {
                        sprites[i].x = col * map.tileWidth() + mapPad - map.x;
                        sprites[i].y = row * map.tileHeight() + mapPad - map.y;
                    }
                    if ((col + 1) * map.tileWidth() >= map.x && col * map.tileWidth() <= map.x + ScreenUtil.width
                            && row * map.tileHeight() >= map.y && row * map.tileHeight() <= map.y + ScreenUtil.height) {
                        sprites[i].paint(g, 0);
                    }
                }
            }
        }
        if (state == 0) {
            player.paint(g, 0);
        }
        // score popups: {tile, points, remaining frames}
        for (int i = floatingTexts.size() - 1; i >= 0; i--) {
            int[] text = (int[]) floatingTexts.elementAt(i);
            int col = text[0] % map.columns();
            int row = text[0] / map.columns();
            // The popup rises 2 pixels per frame as its count drops from 15 and is removed after
            // 16 frames. Iterating from the end keeps a removal from skipping the next entry.
            drawNumber(text[1], g, col * map.tileWidth() - map.x, (row - 1) * map.tileHeight() + text[2] * 2 - map.y,
                    0, 1);
            text[2]--;
            if (text[2] < 0) {
                floatingTexts.removeElementAt(i);
            }
        }
        // Countdown digit for a pushed bomb: 3 in the first third of its duration, 2 in the
        // second, 1 in the last. With duration 60 that is 3 for elapsed frames 0..19, 2 for 20..40
        // and 1 for 41..59.
        if (bombIdx != -1 && state != 4 && sprites[bombIdx].status != -1
                && map.objects[sprites[bombIdx].tile] == 54 && sprites[bombIdx].startTime != 0L) {
            long now = frameCount;
            int col = sprites[bombIdx].tile % map.columns();
            int row = sprites[bombIdx].tile / map.columns();
            if (now - sprites[bombIdx].startTime < sprites[bombIdx].duration) {
                if (now - sprites[bombIdx].startTime < sprites[bombIdx].duration / 3L) {
                    drawNumber(3, g, col * map.tileWidth() + 15 - map.x, (row - 1) * map.tileHeight() + 45 - map.y, 1,
                            1);
                } else if (now - sprites[bombIdx].startTime <= sprites[bombIdx].duration * 2L / 3L) {
                    drawNumber(2, g, col * map.tileWidth() + 15 - map.x, (row - 1) * map.tileHeight() + 45 - map.y, 1,
                            1);
                } else if (now - sprites[bombIdx].startTime > sprites[bombIdx].duration / 3L) {
                    drawNumber(1, g, col * map.tileWidth() + 15 - map.x, (row - 1) * map.tileHeight() + 45 - map.y, 1,
                            1);
                }
            }
        }
        // Win animation: image 55 moves up over the player as timerCounter counts down from 15.
        // Reaching 0 sets phase 3, which tells updateGame to show the result.
        if (state == 15) {
            int col = map.tileOf(player) % map.columns();
            int row = map.tileOf(player) / map.columns();
            Resource.draw(g, 55, col * map.tileWidth() + 15 - map.x, (row - 1) * map.tileHeight() + timerCounter - map.y,
                    0);
            timerCounter--;
            if (timerCounter <= 0) {
                animPhase = 3;
                timerCounter = 15;
            }
        }
        // Loss after consuming object 52: 25 frames (15 down to -10) with the player in mode 1,
        // then phase 4 ends the attempt.
        if (state == 14 && pendingEvent != -1) {
            timerCounter--;
            player.setMode(1);
            if (timerCounter <= -10) {
                animPhase = 4;
                timerCounter = 15;
                player.setMode(0);
                pendingEvent = -1;
            }
        }
        // The HUD bar image 135 is drawn at the left, centre and right; the chapter and stage
        // numbers sit in the middle copy and the score is right-aligned at width - 25.
        Resource.draw(g, 135, 0, 0, 0);
        Resource.draw(g, 135, (ScreenUtil.width - Resource.get(135).getWidth()) / 2, 0, 0);
        Resource.draw(g, 135, ScreenUtil.width - Resource.get(135).getWidth(), 0, 0);
        g.setClip(0, 0, ScreenUtil.width, ScreenUtil.height);
        updateChapter();
        drawNumber(chapterNo, g, (ScreenUtil.width - Resource.get(135).getWidth()) / 2 + 20, 8, 0, 1);
        Resource.draw(g, 250, (ScreenUtil.width - Resource.get(135).getWidth()) / 2 + 35, 8, 0);
        drawNumber(stageNo, g, (ScreenUtil.width + Resource.get(135).getWidth()) / 2 - 30, 8, 0, 1);
        drawNumber(totalScore, g, getWidth() - 25, 8, 0, 1);
        if (secondsLeft < 0L && minutesLeft <= 0L) {
            g.drawString("OVER", 20, 8, 20);
        } else {
            int offset = drawNumber((int) minutesLeft, g, 20, 8, 0, 1);
            // Separator: the 13×17 cell at x 130 of strip 229, just past the ten digit cells that
            // drawNumber uses there. Seconds below 10 get a leading zero digit.
            Resource.drawRegion(g, Resource.get(229).getImage(), 130, 0, 13, 17, 0, 20 + offset, 6, 0);
            offset += 13;
            if (secondsLeft < 10L) {
                drawNumber(0, g, 20 + offset, 8, 0, 1);
            }
            drawNumber((int) secondsLeft, g, 35 + offset, 8, 0, 1);
        }
        // Soft-key hints appear only during normal play; the browse view shows its own hint
        // instead.
        if (state == 0) {
            Resource.draw(g, 328, 7, ScreenUtil.height - Resource.get(328).getHeight(), 0);
            Resource.draw(g, 129, ScreenUtil.width - 40, ScreenUtil.height - Resource.get(129).getHeight(), 0);
            Resource.draw(g, 277, ScreenUtil.width / 2 - 30, ScreenUtil.height - Resource.get(277).getHeight(), 0);
        } else if (state == 4) {
            Resource.draw(g, 334, (ScreenUtil.width - 62) / 2, ScreenUtil.height - 20, 0);
        }
        // The tip box sits 105 pixels above the bottom edge, with its text wrapped in a 196×55
        // area.
        if (tipsOn && tipText != null) {
            Resource.draw(g, 150, 0, ScreenUtil.height - 105, 0);
            drawWrappedText(g, tipText, 22, ScreenUtil.height - 95, 196, 55);
        }
    }

    public final void clearGame() {
        map = null;
        animPhase = 0;
        animIdx = 0;
        hasKey = false;
        sprites = null;
        player = null;
    }

    /**
     * Only the first call after resetTimer starts the clock, 180000 ms (3 minutes) ahead.
     */
    public final void startTimer() {
        if (deadline == 0L) {
            deadline = System.currentTimeMillis() + 180000L;
        }
    }

    public final void resetTimer() {
        deadline = 0L;
        nowTime = 0L;
    }

    /**
     * Shifts the deadline by the time since the last getTimeText call, so time spent on another
     * screen is not counted. Example: if 100 s were left when play stopped updating and the player
     * returns 30 s later, the deadline moves 30 s forward and 100 s still remain.
     */
    public final void pauseTimer() {
        long now = System.currentTimeMillis();
        deadline = now - nowTime + deadline;
    }

    /**
     * Splits the remaining milliseconds into minutes and seconds. Example: 125500 ms gives 2 and
     * 5, shown as "02:05". Java's % keeps the sign, so -500 ms still gives 0 and 0, and "OVER"
     * appears only once the remainder reaches -1000 ms.
     */
    public final String getTimeText() {
        try {
            nowTime = System.currentTimeMillis();
            long left = deadline - nowTime;
            minutesLeft = left / 60000L;
            secondsLeft = left % 60000L / 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        String text;
        if (secondsLeft < 10L) {
            text = "0" + String.valueOf(minutesLeft) + ":0" + String.valueOf(secondsLeft);
        } else {
            text = "0" + String.valueOf(minutesLeft) + ":" + String.valueOf(secondsLeft);
        }
        if (secondsLeft < 0L && minutesLeft <= 0L) {
            return "OVER";
        }
        return text;
    }

    /**
     * Creates one actor per non-negative grid entry. For each one it searches map.layout for the
     * entry with the same id whose pixel position falls in that tile; for example, x 72, y 108
     * with 36-pixel tiles and 10 columns is tile 2 + 3 × 10 = 32. Entry 28 becomes the player and
     * is cleared from map.objects so it does not block movement. Since the player entry was
     * counted, its slot in sprites stays null.
     */
    public final void loadSprites(int[] tiles, boolean withPoints) {
        int count = 0;
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] > -1) {
                count++;
            }
        }
        sprites = new Actor[count];
        bombIdx = -1;
        if (withPoints) {
            pointValues = new int[count];
        }
        int index = 0;
        for (int tile = 0; tile < tiles.length; tile++) {
            if (tiles[tile] > -1) {
                short id = 0;
                short sx = 0;
                short sy = 0;
                byte transform = 0;
                byte action = 0;
                int k = 0;
                while (k < map.layout.ids.length) {
                    if (map.layout.ids[k] != tiles[tile] || map.layout.xs[k] / map.layout.grid.tileWidth
                            + map.layout.ys[k] / map.layout.grid.tileHeight * map.layout.grid.columns() != tile) {
                        k++;
                        continue;
                    }
                    id = map.layout.ids[k];
                    sx = map.layout.xs[k];
                    sy = map.layout.ys[k];
                    transform = map.layout.transforms[k];
                    action = map.layout.actions[k];
                    break;
                }
                if (tiles[tile] != 28) {
                    sprites[index] = new Actor(Resource.getAnimation(id), sx, sy, transform);
                    sprites[index].tile = tile;
                    sprites[index].status = action;
                    sprites[index].playAction(action, -1);
                    if (withPoints) {
                        setPointValue(index, tiles[tile]);
                    }
                    index++;
                } else {
                    player = new Actor(Resource.getAnimation(id), sx, sy, transform);
                    player.tile = tile;
                    player.status = 0;
                    player.playAction(1, -1);
                    map.objects[tile] = -1;
                }
            }
        }
    }

    /**
     * Points per object code; codes not listed here, such as 47, 49, 52 and 56, give 0.
     */
    public final void setPointValue(int index, int value) {
        switch (value) {
            case 45:
                pointValues[index] = 20;
                return;
            case 46:
                pointValues[index] = 30;
                return;
            case 48:
                pointValues[index] = 50;
                return;
            case 50:
                pointValues[index] = 30;
                return;
            case 51:
                pointValues[index] = 20;
                return;
            case 53:
                pointValues[index] = 10;
                return;
            case 54:
                pointValues[index] = 10;
                return;
            case 55:
                pointValues[index] = 100;
                return;
            default:
                pointValues[index] = 0;
                return;
        }
    }

    /**
     * Returns the index of the first adjacent tile of the given type, checked in the order up,
     * left, down, right, or -1 when there is none.
     */
    public final int neighborIndex(int tileIndex, int item) {
        if (isNeighbor(tileIndex, 1, item)) {
            return tileIndex - map.columns();
        }
        if (isNeighbor(tileIndex, 2, item)) {
            return tileIndex - 1;
        }
        if (isNeighbor(tileIndex, 6, item)) {
            return tileIndex + map.columns();
        }
        if (isNeighbor(tileIndex, 5, item)) {
            return tileIndex + 1;
        }
        return -1;
    }

    /**
     * Direction (1 up, 6 down, 2 left, 5 right) from tileIndex to the tile that tileOf reports for
     * the sprite, or -1 when they are not adjacent. The column checks stop left and right from
     * wrapping onto another row: with 10 columns, tile 20 is not left-adjacent to tile 19.
     */
    public final int directionTo(int tileIndex, Actor sprite) {
        int target = map.tileOf(sprite);
        if (tileIndex > map.columns() && tileIndex - map.columns() == target) {
            return 1;
        }
        if (tileIndex < map.columns() * (map.rows() - 1) && tileIndex + map.columns() == target) {
            return 6;
        }
        if (tileIndex % map.columns() != 0 && tileIndex - 1 == target) {
            return 2;
        }
        if (tileIndex % map.columns() != map.columns() - 1 && tileIndex + 1 == target) {
            return 5;
        }
        return -1;
    }

    /**
     * Type on the tile next to tileIndex: the object code if an object is there, else the ground
     * type. Returns -1 off the grid edge or for an unknown direction.
     */
    public final int neighborTile(int tileIndex, int dir) {
        int col = tileIndex % map.columns();
        int row = tileIndex / map.columns();
        switch (dir) {
            case 1:
                if (row > 0) {
                    if (map.objects[col + (row - 1) * map.columns()] > -1) {
                        return map.objects[col + (row - 1) * map.columns()];
                    }
                    if (map.objects[col + (row - 1) * map.columns()] < 0) {
                        return map.ground[col + (row - 1) * map.columns()];
                    }
                }
                break;
            case 2:
                if (col > 0) {
                    if (map.objects[col - 1 + row * map.columns()] > -1) {
                        return map.objects[col - 1 + row * map.columns()];
                    }
                    if (map.objects[col - 1 + row * map.columns()] < 0) {
                        return map.ground[col - 1 + row * map.columns()];
                    }
                }
                break;
            case 5:
                if (col < map.columns() - 1) {
                    if (map.objects[col + 1 + row * map.columns()] > -1) {
                        return map.objects[col + 1 + row * map.columns()];
                    }
                    if (map.objects[col + 1 + row * map.columns()] < 0) {
                        return map.ground[col + 1 + row * map.columns()];
                    }
                }
                break;
            case 6:
                if (row < map.rows() - 1) {
                    if (map.objects[col + (row + 1) * map.columns()] > -1) {
                        return map.objects[col + (row + 1) * map.columns()];
                    }
                    if (map.objects[col + (row + 1) * map.columns()] < 0) {
                        return map.ground[col + (row + 1) * map.columns()];
                    }
                }
                break;
            default:
                break;
        }
        return -1;
    }

    public final boolean isNeighbor(int tileIndex, int dir, int expectedType) {
        return neighborTile(tileIndex, dir) == expectedType;
    }

    /**
     * Index one step away, with no bounds check; the callers here check the neighbour with
     * neighborTile first.
     */
    public final int stepIndex(int tile, int dir) {
        switch (dir) {
            case 1:
                return tile - map.columns();
            case 2:
                return tile - 1;
            case 5:
                return tile + 1;
            case 6:
                return tile + map.columns();
            default:
                return -1;
        }
    }

    /**
     * Returns 1 when no object of type 46, 48, 51 or 55 is left, else 0. movePlayer calls it right
     * after consuming a 55, which decides resultState and whether applyBonus pays.
     */
    public final int bonusCollected() {
        for (int i = 0; i < map.objects.length; i++) {
            if (map.objects[i] != -1 && (map.objects[i] == 46 || map.objects[i] == 51 || map.objects[i] == 55
                    || map.objects[i] == 48)) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Decides, from the type in front of the player, whether a step may start and what happens on
     * the way. Floor (0) just moves. Pushable objects (45, 47, 49, 54) move only when the tile
     * beyond them is type 0. Types 46, 48 and 51 are consumed and walked onto; the door and the
     * key are consumed without a step. Consuming 52 starts the losing sequence and consuming 55
     * the winning one. Nothing moves while a tip is on screen.
     */
    public final boolean movePlayer(int dir) {
        boolean moved = false;
        int curTile = map.tileOf(player);
        // neighborTile gives the object in front, or the ground type when there is none.
        int frontTile = neighborTile(curTile, dir);
        if (tipsOn && tipText != null) {
            return false;
        }
        switch (frontTile) {
            case 0:
                moved = true;
                break;
            case 45:
                // neighborIndex finds the first battery next to the player in the order up, left,
                // down, right; if that battery has another battery next to it, the push is
                // refused.
                if (neighborIndex(neighborIndex(curTile, 45), 45) != -1) {
                    pushing = false;
                    moved = false;
                    break;
                }
                // A push needs empty floor (type 0) on the far side; the pushed sprite then gets a
                // 60-frame window starting at the current frame.
                if (isNeighbor(stepIndex(curTile, dir), dir, 0)) {
                    pushing = true;
                    moved = true;
                    int pushed = spriteIndexAt(stepIndex(curTile, dir));
                    sprites[pushed].duration = 60L;
                    sprites[pushed].startTime = frameCount;
                }
                break;
            case 46:
            case 48:
            case 51:
                consumeTile(stepIndex(curTile, dir), true);
                moved = true;
                if (tipShown != null) {
                    tipShown[0] = true;
                }
                break;
            case 47:
            case 49:
                // Bones (47) and type 49 push like batteries but need no pairing check.
                if (isNeighbor(stepIndex(curTile, dir), dir, 0)) {
                    pushing = true;
                    moved = true;
                }
                break;
            case 50:
                // The door opens only while a key is carried. Using it clears hasKey, so one key
                // opens one door.
                if (hasKey) {
                    consumeTile(stepIndex(curTile, dir), true);
                    hasKey = false;
                }
                break;
            case 52:
                consumeTile(stepIndex(curTile, dir), true);
                // Because pendingEvent is set, drawGame runs its 25-frame loss lead-in for state
                // 14.
                state = 14;
                pendingEvent = 52;
                break;
            case 53:
                // Only one key can be carried at a time. A second key is left on the floor while
                // hasKey is set.
                if (!hasKey) {
                    consumeTile(stepIndex(curTile, dir), true);
                    hasKey = true;
                }
                break;
            case 54:
                if (isNeighbor(stepIndex(curTile, dir), dir, 0)) {
                    pushing = true;
                    moved = true;
                    int bomb = spriteIndexAt(stepIndex(curTile, dir));
                    sprites[bomb].duration = 60L;
                    // An armed bomb keeps its original start time, so pushing it again does not
                    // restart the countdown.
                    if (sprites[bomb].startTime < 1L) {
                        sprites[bomb].startTime = frameCount;
                    }
                }
                break;
            case 55:
                consumeTile(stepIndex(curTile, dir), true);
                resultState = bonusCollected();
                state = 15;
                bonusScore = 0;
                break;
            default:
                break;
        }
        return moved;
    }

    public final int spriteIndexAt(int tile) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].tile == tile) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the object at tile. It clears the grid entry, pays the object's points into
     * pendingScore and totalScore once (pointValues is zeroed afterwards) and shows a popup at the
     * player. It then either swaps the actor to the effect sheet 248 for an 8-frame removal or
     * drops it at once.
     */
    public final void consumeTile(int tile, boolean isItem) {
        int spriteIdx = spriteIndexAt(tile);
        map.objects[tile] = -1;
        pendingScore += pointValues[spriteIdx];
        totalScore += pointValues[spriteIdx];
        if (pointValues[spriteIdx] > 0) {
            floatingTexts.addElement(new int[]{map.tileOf(player), pointValues[spriteIdx], 15});
        }
        pointValues[spriteIdx] = 0;
        if (isItem) {
            sprites[spriteIdx].reload(0, 0, 248);
            // placeFlag picks action 1 for objects destroyed with the bomb item and action 0 for
            // everything else.
            if (placeFlag == 1) {
                sprites[spriteIdx].playAction(1, 0);
                sprites[spriteIdx].status = 1;
            } else {
                sprites[spriteIdx].playAction(0, 0);
                sprites[spriteIdx].status = 0;
            }
            sprites[spriteIdx].tile = tile;
            // The 8-frame lifetime counts from this frame; updateGame removes the actor after
            // that.
            sprites[spriteIdx].startTime = frameCount;
            sprites[spriteIdx].duration = 8L;
            sprites[spriteIdx].removing = true;
        } else {
            sprites[spriteIdx] = null;
        }
        // The first time the running total reaches the lowest table score, play jumps to state 36.
        // tablePromptArmed stops this from firing again until runCommand 121 sets it back.
        if (totalScore >= highScores[6] && tablePromptArmed) {
            returnState = state;
            state = 36;
            tablePromptArmed = false;
        }
        placeFlag = 0;
    }

    /**
     * One quarter of a step: each call moves 9 pixels, so four calls cover 36 pixels. The map
     * scrolls instead of the player while the player is past the screen centre and scroll room is
     * left; near an edge the player covers the shortfall (9 - map.y or 9 - map.x) itself.
     * pushSprite gives a pushed object the same pixel moves. The frame shown is animPhase % 4 of
     * the walk action for the direction.
     */
    public final void advanceAnim() {
        if (animPhase < 4) {
            animIdx = 0;
            animPhase++;
            switch (player.moveDir) {
                case 1:
                    if (animPhase % 3 == 2) {
                        // Up: the map scrolls while it still has room and the player is at or
                        // above the centre; otherwise the player moves, and only while its y is
                        // above 10.
                        if (map.y > 0 && player.y <= centerY) {
                            if (map.y < 9) {
                                player.y -= 9 - map.y;
                                if (pushing) {
                                    pushSprite(1, 9 - map.y);
                                }
                            }
                            map.y -= 9;
                            if (pushing) {
                                pushSprite(1, 0);
                            }
                        } else if (map.y > 0 && player.y >= centerY || map.y <= 0 && player.y > 10) {
                            player.y -= 9;
                            if (pushing) {
                                pushSprite(1, 9);
                            }
                        }
                    } else if (map.y > 0 && player.y <= centerY) {
                        if (map.y < 9) {
                            player.y -= 9 - map.y;
                            if (pushing) {
                                pushSprite(1, 9 - map.y);
                            }
                        }
                        map.y -= 9;
                        if (pushing) {
                            pushSprite(1, 0);
                        }
                    } else if (map.y > 0 && player.y >= centerY || map.y <= 0 && player.y > 10) {
                        player.y -= 9;
                        if (pushing) {
                            pushSprite(1, 9);
                        }
                    }
                    // Vertical moves keep the facing: actions 0 and 4 switch to walk action 2,
                    // actions 1 and 5 to walk action 3. Left uses action 2 and right uses action
                    // 3.
                    if (player.action == 0 || player.action == 4) {
                        player.playAction(2, -1);
                    } else if (player.action == 1 || player.action == 5) {
                        player.playAction(3, -1);
                    }
                    player.setFrame(player.action, animPhase % 4);
                    break;
                case 2:
                    if (animPhase % 3 == 2) {
                        if (map.x > 0 && player.x <= centerX) {
                            if (map.x < 9) {
                                player.x -= 9 - map.x;
                                if (pushing) {
                                    pushSprite(2, 9 - map.x);
                                }
                            }
                            map.x -= 9;
                            if (pushing) {
                                pushSprite(2, 0);
                            }
                        } else if (map.x > 0 && player.x >= centerX || map.x <= 0 && player.x > 10) {
                            player.x -= 9;
                            if (pushing) {
                                pushSprite(2, 9);
                            }
                        }
                    } else if (map.x > 0 && player.x <= centerX) {
                        if (map.x < 9) {
                            player.x -= 9 - map.x;
                            if (pushing) {
                                pushSprite(2, 9 - map.x);
                            }
                        }
                        map.x -= 9;
                        if (pushing) {
                            pushSprite(2, 0);
                        }
                    } else if (map.x > 0 && player.x >= centerX || map.x <= 0 && player.x > 10) {
                        player.x -= 9;
                        if (pushing) {
                            pushSprite(2, 9);
                        }
                    }
                    player.setFrame(2, animPhase % 4);
                    break;
                case 5:
                    if (animPhase % 3 == 2) {
                        // Right mirrors left, measured against maxScrollX, and the player stops 10
                        // pixels short of the right edge.
                        if (map.x < maxScrollX && player.x >= centerX) {
                            if (maxScrollX - map.x < 9) {
                                player.x += 9 - maxScrollX + map.x;
                                if (pushing) {
                                    pushSprite(5, 9 - maxScrollX + map.x);
                                }
                            }
                            map.x += 9;
                            if (pushing) {
                                pushSprite(5, 0);
                            }
                        } else if (map.x < maxScrollX && player.x <= centerX
                                || map.x >= maxScrollX && player.x < getWidth() - 10) {
                            player.x += 9;
                            if (pushing) {
                                pushSprite(5, 9);
                            }
                        }
                    } else if (map.x < maxScrollX && player.x >= centerX) {
                        if (maxScrollX - map.x < 9) {
                            player.x += 9 - maxScrollX + map.x;
                            if (pushing) {
                                pushSprite(5, 9 - maxScrollX + map.x);
                            }
                        }
                        map.x += 9;
                        if (pushing) {
                            pushSprite(5, 0);
                        }
                    } else if (map.x < maxScrollX && player.x <= centerX
                            || map.x >= maxScrollX && player.x < getWidth() - 10) {
                        player.x += 9;
                        if (pushing) {
                            pushSprite(5, 9);
                        }
                    }
                    player.setFrame(3, animPhase % 4);
                    break;
                case 6:
                    if (animPhase % 3 == 2) {
                        if (map.y < maxScrollY && player.y >= centerY) {
                            if (maxScrollY - map.y < 9) {
                                player.y += 9 - maxScrollY + map.y;
                                if (pushing) {
                                    pushSprite(6, 9 - maxScrollY + map.y);
                                }
                            }
                            map.y += 9;
                            if (pushing) {
                                pushSprite(6, 0);
                            }
                        } else if (map.y < maxScrollY && player.y <= centerY
                                || map.y >= maxScrollY && player.y < getHeight() - 10) {
                            player.y += 9;
                            if (pushing) {
                                pushSprite(6, 9);
                            }
                        }
                    } else if (map.y < maxScrollY && player.y >= centerY) {
                        if (maxScrollY - map.y < 9) {
                            player.y += 9 - maxScrollY + map.y;
                            if (pushing) {
                                pushSprite(6, 9 - maxScrollY + map.y);
                            }
                        }
                        map.y += 9;
                        if (pushing) {
                            pushSprite(6, 0);
                        }
                    } else if (map.y < maxScrollY && player.y <= centerY
                            || map.y >= maxScrollY && player.y < getHeight() - 10) {
                        player.y += 9;
                        if (pushing) {
                            pushSprite(6, 9);
                        }
                    }
                    if (player.action != 2 && player.action != 3) {
                        if (player.action != 0 && player.action != 4) {
                            player.playAction(3, -1);
                        } else {
                            player.playAction(2, -1);
                        }
                    }
                    player.setFrame(player.action, animPhase % 4);
                    break;
                default:
                    break;
            }
            // Step finished: moveSprite commits a pushed object's tile and grid entry, the
            // player's tile is recomputed from its pixels, and the idle countdown starts.
            if (animPhase >= 4) {
                if (pushing) {
                    moveSprite(player.moveDir);
                    pushing = false;
                }
                animPhase = 0;
                player.moveDir = 0;
                player.tile = map.tileOf(player);
                player.placed = false;
                player.animating = false;
                moveTimer = 0;
                // Tip checks run on the new tile, and the first unshown match wins. The dog tip
                // looks at the tile above, and through tipIndex it waits for the second such pass.
                if (tipsOn) {
                    int curTile = map.tileOf(player);
                    if (neighborIndex(curTile, 49) != -1 && !tipShown[1]) {
                        tipText = tips[1];
                        tipShown[1] = true;
                    } else if (neighborIndex(stepIndex(curTile, 1), 56) != -1 && !tipShown[4]) {
                        if (tipIndex == 1) {
                            tipText = tips[4];
                            tipShown[4] = true;
                        }
                        tipIndex++;
                    } else if (neighborIndex(curTile, 47) != -1 && !tipShown[5]) {
                        tipText = tips[5];
                        tipShown[5] = true;
                    } else if (neighborIndex(curTile, 53) != -1 && !tipShown[6]) {
                        tipText = tips[6];
                        tipShown[6] = true;
                    } else if (neighborIndex(curTile, 54) != -1 && !tipShown[2]) {
                        tipText = tips[2];
                        tipShown[2] = true;
                    } else if (neighborIndex(curTile, 45) != -1 && !tipShown[7]) {
                        tipText = tips[7];
                        tipShown[7] = true;
                    } else if (neighborIndex(curTile, 55) != -1 && !tipShown[8]) {
                        tipText = tips[8];
                        tipShown[8] = true;
                    }
                }
            }
        }
    }

    /**
     * Moves the pushed object's pixels by amount and marks it placed, so drawGame keeps that
     * position. For up and left it looks for the object on the tile tileOf reports for the player;
     * for right and down it looks one tile right or one tile below. An amount of 0 only marks the
     * object.
     */
    public final void pushSprite(int dir, int amount) {
        int playerIdx = map.tileOf(player);
        switch (dir) {
            case 1: {
                int target;
                if ((target = spriteIndexAt(playerIdx)) < 0) {
                    return;
                }
                sprites[target].placed = true;
                sprites[target].y -= amount;
                return;
            }
            case 2: {
                int target;
                if ((target = spriteIndexAt(playerIdx)) < 0) {
                    return;
                }
                sprites[target].placed = true;
                sprites[target].x -= amount;
                return;
            }
            case 5: {
                int target;
                if ((target = spriteIndexAt(playerIdx + 1)) < 0) {
                    return;
                }
                sprites[target].placed = true;
                sprites[target].x += amount;
                break;
            }
            case 6: {
                int target;
                if ((target = spriteIndexAt(playerIdx + map.columns())) < 0) {
                    return;
                }
                sprites[target].placed = true;
                sprites[target].y += amount;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Commits a finished push. The player now stands on the object's old tile, so the object moves
     * one tile further; its code is copied to the new grid cell before the old cell is cleared.
     */
    public final void moveSprite(int dir) {
        int playerIdx = map.tileOf(player);
        int target;
        if ((target = spriteIndexAt(playerIdx)) < 0) {
            return;
        }
        switch (dir) {
            case 1:
                sprites[target].tile -= map.columns();
                break;
            case 2:
                sprites[target].tile--;
                break;
            case 5:
                sprites[target].tile++;
                break;
            case 6:
                sprites[target].tile += map.columns();
                break;
            default:
                break;
        }
        map.objects[sprites[target].tile] = map.objects[playerIdx];
        sprites[target].placed = false;
        map.objects[playerIdx] = -1;
    }

    /**
     * Per-frame behaviour of objects by grid code: batteries pair off, bombs count down and
     * explode, dogs eat bones and bite. Each case keys on map.objects at the sprite's tile, so
     * once consumeTile clears that cell the case stops running for that sprite.
     */
    public final void updateSprites() {
        for (int idx = 0; idx < sprites.length; idx++) {
            if (sprites[idx] != null) {
                int tile = sprites[idx].tile;
                switch (map.objects[tile]) {
                    case 45: {
                        // batteries vanish when two touch
                        int other;
                        if ((other = neighborIndex(tile, 45)) == -1) {
                            break;
                        }
                        // The first frame of contact plays action 1 once; both batteries are
                        // consumed when that animation has finished.
                        if (sprites[idx].status == 0) {
                            sprites[idx].status = 1;
                            sprites[idx].playAction(1, 1);
                            break;
                        }
                        if (!sprites[idx].animating) {
                            consumeTile(tile, true);
                            consumeTile(other, true);
                        }
                        break;
                    }
                    case 54: {
                        // time bomb: counts down, then clears the four neighbouring non-wall tiles
                        if (sprites[idx].status != -1) {
                            if (sprites[idx].startTime != 0L) {
                                long now = frameCount;
                                bombIdx = idx;
                                // Status carries the countdown frame: elapsed % 12 / 4 in the
                                // first third (0..2, 4 frames each), % 15 / 5 in the second (5
                                // frames each) and % 9 / 3 in the last (3 frames each), so the
                                // blinking speeds up. At the end the bomb plays action 2, and
                                // status -1 marks it as exploded.
                                if (now - sprites[idx].startTime >= sprites[idx].duration) {
                                    sprites[idx].playAction(2, 0);
                                    sprites[idx].status = -1;
                                    bombIdx = -1;
                                    break;
                                }
                                if (now - sprites[idx].startTime < sprites[idx].duration / 3L) {
                                    sprites[idx].status = (int) ((now - sprites[idx].startTime) % 12L) / 4;
                                    break;
                                }
                                if (now - sprites[idx].startTime < sprites[idx].duration * 2L / 3L) {
                                    if (sprites[idx].action != 1) {
                                        sprites[idx].playAction(1, -1);
                                    }
                                    sprites[idx].status = (int) ((now - sprites[idx].startTime) % 15L) / 5;
                                    break;
                                }
                                if (now - sprites[idx].startTime > sprites[idx].duration / 3L) {
                                    sprites[idx].status = (int) ((now - sprites[idx].startTime) % 9L) / 3;
                                }
                            }
                            break;
                        }
                        // Once the explosion animation reaches its last frame or stops, an
                        // adjacent player starts the losing sequence hidden. Each neighbour with a
                        // type above 9, other than 50, is consumed, and then the bomb itself.
                        if (sprites[idx].frame != sprites[idx].frames() - 1 && sprites[idx].animating) {
                            break;
                        }
                        if (directionTo(tile, player) > 0) {
                            state = 14;
                            animPhase = 4;
                            player.visible = false;
                        }
                        int type;
                        // Neighbours are handled in the order up, down, left, right; each hit cell
                        // pays its points and shows the removal effect.
                        if ((type = neighborTile(tile, 1)) > 9 && type != 50) {
                            int hit = stepIndex(tile, 1);
                            if (tipsOn && !tipShown[3] && map.objects[hit] == 56) {
                                tipText = tips[3];
                                tipShown[3] = true;
                            }
                            consumeTile(hit, true);
                        }
                        if ((type = neighborTile(tile, 6)) > 9 && type != 50) {
                            int hit = stepIndex(tile, 6);
                            if (tipsOn && !tipShown[3] && map.objects[hit] == 56) {
                                tipText = tips[3];
                                tipShown[3] = true;
                            }
                            consumeTile(hit, true);
                        }
                        if ((type = neighborTile(tile, 2)) > 9 && type != 50) {
                            int hit = stepIndex(tile, 2);
                            if (tipsOn && !tipShown[3] && map.objects[hit] == 56) {
                                tipText = tips[3];
                                tipShown[3] = true;
                            }
                            consumeTile(hit, true);
                        }
                        if ((type = neighborTile(tile, 5)) > 9 && type != 50) {
                            int hit = stepIndex(tile, 5);
                            if (tipsOn && !tipShown[3] && map.objects[hit] == 56) {
                                tipText = tips[3];
                                tipShown[3] = true;
                            }
                            consumeTile(hit, true);
                        }
                        consumeTile(tile, true);
                        break;
                    }
                    case 56: {
                        // dog: eats adjacent bones, bites the player when awake
                        long now = frameCount;
                        switch (sprites[idx].status) {
                            case 0: {
                                int bone;
                                // An awake dog with a bone next to it eats the bone once its
                                // cool-down is over. The dog's status then records the side: right
                                // (tile + 1) 4, below (larger index) 2, left (tile - 1) 3, above
                                // 5. After this 10-frame animation the dog falls asleep (status
                                // 1).
                                if ((bone = neighborIndex(tile, 47)) != -1) {
                                    if (now - sprites[idx].startTime > sprites[idx].duration && map.objects[bone] == 47) {
                                        consumeTile(bone, true);
                                        int boneIdx = spriteIndexAt(bone);
                                        // The consumed bone's actor is re-skinned as
                                        // itemImageIds[6], frame 2, replacing the effect that
                                        // consumeTile gave it.
                                        sprites[boneIdx].reload(0, 0, itemImageIds[6]);
                                        sprites[boneIdx].setFrame(0, 2);
                                        sprites[boneIdx].tile = bone;
                                        sprites[boneIdx].status = 2;
                                        map.objects[bone] = -1;
                                        if (bone == tile + 1) {
                                            sprites[idx].status = 4;
                                        } else if (bone > tile + 1) {
                                            sprites[idx].status = 2;
                                        } else if (bone == tile - 1) {
                                            sprites[idx].status = 3;
                                        } else {
                                            sprites[idx].status = 5;
                                        }
                                        sprites[idx].playAction(sprites[idx].status, 0);
                                        sprites[idx].startTime = frameCount;
                                        sprites[idx].duration = 10L;
                                    }
                                    break;
                                }
                                int dir;
                                // With no bone, an adjacent visible player is bitten: status 8
                                // right, 6 down, 7 left, 9 up, with a 40-frame animation.
                                if ((dir = directionTo(tile, player)) != -1 && player.visible
                                        && now - sprites[idx].startTime > sprites[idx].duration) {
                                    if (dir == 5) {
                                        sprites[idx].status = 8;
                                    } else if (dir == 6) {
                                        sprites[idx].status = 6;
                                    } else if (dir == 2) {
                                        sprites[idx].status = 7;
                                    } else {
                                        sprites[idx].status = 9;
                                    }
                                    sprites[idx].playAction(sprites[idx].status, 0);
                                    sprites[idx].startTime = frameCount;
                                    sprites[idx].duration = 40L;
                                }
                                break;
                            }
                            case 1:
                                // A sleeping dog wakes when the player comes next to it after its
                                // cool-down, then waits 20 frames before it can bite.
                                if (directionTo(tile, player) != -1
                                        && now - sprites[idx].startTime > sprites[idx].duration) {
                                    map.objects[tile] = 56;
                                    sprites[idx].status = 0;
                                    sprites[idx].playAction(sprites[idx].status, -1);
                                    sprites[idx].startTime = frameCount;
                                    sprites[idx].duration = 20L;
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                if (!sprites[idx].animating) {
                                    sprites[idx].status = 1;
                                    sprites[idx].playAction(1, -1);
                                }
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // A bite turns normal play into the losing sequence. When the bite
                                // animation ends the player is hidden, phase 4 ends the attempt,
                                // and the cell becomes 60, so this case stops running.
                                if (state == 0) {
                                    state = 14;
                                }
                                if (!sprites[idx].animating) {
                                    player.visible = false;
                                    animPhase = 4;
                                    map.objects[tile] = 60;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the scroll limits and centres the view on the player, clamped at 0 on the low side.
     * Example: 20 columns of 36 pixels on a 240-pixel screen give maxScrollX = 720 - 240 - 1 =
     * 479; a player in column 10 (px 360) gives map.x = 240, and one in column 2 gives map.x = 0.
     * placed false makes drawGame recompute the player's pixels.
     */
    public final void centerOnPlayer() {
        int px = player.tile % map.columns() * map.tileWidth();
        int py = player.tile / map.columns() * map.tileHeight();
        maxScrollX = map.tileWidth() * map.columns() - getWidth() - 1;
        maxScrollY = map.tileHeight() * map.rows() - getHeight() - 1;
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        if (px >= centerX) {
            map.x = px - centerX;
        } else {
            map.x = 0;
        }
        if (py >= centerY) {
            map.y = py - centerY;
        } else {
            map.y = 0;
        }
        player.placed = false;
    }

    public final boolean loadSaves() {
        try {
            selectedSlot = 0;
            loadSaveNames();
            return true;
        } catch (Exception e) {
            clearGame();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Custom map list: UP and DOWN wrap over six slots, -21 opens a menu of commands 10, 14 and
     * 15, and -22 returns to the main menu.
     */
    public final void updateLevelSelect() {
        switch (keyAction) {
            case -22: {
                state = 12;
                openMainMenu(0);
                break;
            }
            case -21: {
                returnState = 1;
                state = 16;
                setMenu(new int[]{10, 14, 15}, null, 0);
                menuType = 0;
                menuBgImage = -1;
                menuArg = 0;
                break;
            }
            case 1 /* UP */:
                selectedSlot = selectedSlot == 0 ? 5 : selectedSlot - 1;
                break;
            case 6 /* DOWN */:
                selectedSlot = selectedSlot == 5 ? 0 : selectedSlot + 1;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * One colour highlights the selected row and another the rest; anchor 33 is BOTTOM|HCENTER.
     */
    public final void drawLevelSelect(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        g.drawString("选择关卡", getWidth() / 2, 20, 33);
        for (int idx = 0; idx < saveNames.length; idx++) {
            int number = idx + 1;
            if (idx == selectedSlot) {
                g.setColor(6684656);
            } else {
                g.setColor(10724774);
            }
            g.drawString(number + "." + "  " + saveNames[idx], getWidth() / 2 - 30, 40 + idx * 15, 33);
        }
    }

    public final boolean loadHighScores() {
        try {
            loadHighScoreTable();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void saveIfNeeded() {
        if (needSave) {
            updateHighScores();
            needSave = false;
        }
    }

    /**
     * Either soft key leaves. When the screen was opened from the pause menu it returns to
     * returnState and extends the deadline; otherwise it reopens the main menu on the high score
     * entry (4), falling back to the help page and then to exit.
     */
    public final void handleHighScoreKeys() {
        switch (keyAction) {
            case -22:
            case -21:
                unloadHighScoreImages();
                state = returnState;
                if (tableFromGame == 1) {
                    pauseTimer();
                    tableFromGame = 0;
                    break;
                }
                // If the main menu cannot open, the help page is tried next and state 6 is the
                // last resort.
                if (!openMainMenu(4)) {
                    state = 10;
                    if (!createHelpImage()) {
                        state = 6;
                    }
                }
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    public final void drawHighScoreScreen(Graphics g) {
        for (int xi = 0; xi < screenCols; xi++) {
            for (int yi = 0; yi < screenRows; yi++) {
                Resource.draw(g, tileIds[3], xi * 36, yi * 36, 0);
            }
        }
        Resource.draw(g, 88, 0, 0, 0);
        Resource.draw(g, 86, 11, 10, 0);
        Resource.draw(g, 87, 181, 10, 0);
        drawHighScores(g);
    }

    public final void unloadHighScoreImages() {
        ResourceCache.release(88);
        ResourceCache.release(86);
        ResourceCache.release(87);
    }

    /**
     * Confirm layout whose -21 runs retry (93) and whose -22 runs quit (94); the pending tip is
     * cleared.
     */
    public final boolean openRetryMenu() {
        try {
            tipText = null;
            setMenu(retryMenuItems, null, 0);
            menuBgImage = 92;
            menuType = 3;
            menuArg = 94;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Resetting the timer every frame means the next attempt's startTimer begins a fresh 3-minute
     * clock.
     */
    public final void updateRetryMenu() {
        resetTimer();
        handleMenuKeys();
    }

    public final void drawRetryMenu(Graphics g) {
        int tilesX = ScreenUtil.width / 36 + (ScreenUtil.width % 36 != 0 ? 1 : 0);
        int tilesY = ScreenUtil.height / 36 + (ScreenUtil.height % 36 != 0 ? 1 : 0);
        for (int x = 0; x < tilesX; x++) {
            for (int y = 0; y < tilesY; y++) {
                Resource.draw(g, tileIds[2], x * 36, y * 36, 0);
            }
        }
        drawMenu(g);
    }

    /**
     * The bonus is 30% of the level's points, rounded down, and is paid only when all collectibles
     * were taken (resultState 1). Example: 250 points earn 75.
     */
    public final boolean applyBonus() {
        try {
            if (resultState == 1) {
                bonusScore = pendingScore * 3 / 10;
                totalScore += bonusScore;
            } else {
                bonusScore = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void updateResult() {
        resetTimer();
    }

    /**
     * The first confirm key turns the result picture into the tally (resultState 2); the second
     * moves on. After the last level comes the ending (35). Finishing the fifth level of a chapter
     * returns to the chapter map. Finishing level index 2 while record 45 is "true" opens the
     * purchase dialog. Any other level advances through the loading screen.
     */
    public final void handleLevelEnd() {
        if (keyAction == 8 || keyAction == -21 || keyAction == -22) {
            if (resultState != 2) {
                resultState = 2;
            } else if (levelIndex >= levelIds.length - 1) {
                state = 35;
            } else {
                if (newGameFlag) {
                    // A new game records the next level in storedLevel and clears resumeFlag, so
                    // the chapter map uses storedLevel as its unlock count.
                    resumeFlag = 0;
                    storedLevel = (byte) (levelIndex + 1);
                }
                if (levelIndex % 5 == 4) {
                    state = 30;
                    playCount++;
                    openChapterMenu(0);
                    // The cursor goes to the next chapter: levelIndex 9 gives 5 - 2 = 3, whose
                    // entry starts level 10. The score goes to stat 2 (record 37), which a later
                    // start of that chapter from the map restores.
                    menuCursor = chapterItems.length - 1 - (levelIndex / 5 + 1);
                    updateStatIfHigher(5 - menuCursor, totalScore);
                } else if (levelIndex == 2 && getRecordString(45).equals("true")) {
                    returnState = 12;
                    state = 39;
                    setDialog(0, 4);
                    messages[0] = buildPurchaseText(itemNames[0], (short) 0, 4);
                } else {
                    updateBest(levelIndex + 1, totalScore);
                    levelIndex++;
                    returnState = 12;
                    // From level 3 on, tips are turned off and record 44 remembers that. initTips
                    // then keeps them off for later games.
                    if (levelIndex >= 3) {
                        tipsOn = false;
                        setRecordInt(44, 1);
                    }
                    // Command 9 loads the new levelIndex through the loading screen.
                    runCommand(9);
                }
            }
            keyAction = 0;
        }
    }

    /**
     * Tally: level points, bonus and their sum, right-aligned at x 190. Before the tally, picture
     * 128 (resultState 0) or 127 (resultState 1) is shown centred.
     */
    public final void drawResult(Graphics g) {
        if (resultState == 2) {
            for (int x = 0; x < screenCols; x++) {
                for (int y = 0; y < screenRows; y++) {
                    Resource.draw(g, tileIds[2], x * 36, y * 36, 0);
                }
            }
            Resource.draw(g, 97, 0, 30, 0);
            g.setColor(0);
            drawNumber(pendingScore, g, 190, 145, 0, 1);
            drawNumber(bonusScore, g, 190, 180, 0, 1);
            drawNumber(pendingScore + bonusScore, g, 190, 217, 0, 1);
        } else {
            for (int x = 0; x < screenCols; x++) {
                for (int y = 0; y < screenRows; y++) {
                    Resource.draw(g, tileIds[0], x * 36, y * 36, 0);
                }
            }
            int image = resultState == 0 ? 128 : 127;
            Resource.draw(g, image, (ScreenUtil.width - Resource.get(image).getWidth()) / 2,
                    (ScreenUtil.height - Resource.get(image).getHeight()) / 2, 0);
        }
        Resource.draw(g, imgButton, 68, 270, 0);
        Resource.draw(g, 86, 93, 275, 0);
    }

    public final void unloadResult() {
        ResourceCache.release(97);
        ResourceCache.release(128);
        ResourceCache.release(127);
        ResourceCache.release(86);
    }

    public final void clearPlayerHold() {
        player.placed = false;
    }

    /**
     * Free look: FIRE returns to play, extends the deadline by the time spent here and recentres
     * on the player. Held directions scroll 12 pixels per frame. Finished effects are still
     * removed meanwhile, so consumed objects disappear.
     */
    public final void updateBrowse() {
        if (keyAction == 8) {
            state = 0;
            if (tipsOn) {
                tipShown[9] = true;
            }
            unloadBrowseImages();
            pauseTimer();
            centerOnPlayer();
            keyAction = 0;
            return;
        }
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].removing && frameCount - sprites[i].startTime > sprites[i].duration) {
                sprites[i].visible = false;
                sprites[i] = null;
            }
        }
        updateMoveTimer();
        switch (lastKey) {
            case 1:
                map.y -= 12;
                break;
            case 2:
                map.x -= 12;
                break;
            case 5:
                map.x += 12;
                break;
            case 6:
                map.y += 12;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * The four arrow hints are drawn round the centre marker until, with tips on, FIRE has closed
     * browsing once (tipShown[9]).
     */
    public final void drawBrowse(Graphics g) {
        drawGame(g);
        Resource.draw(g, 9, ScreenUtil.width / 2 - 20, ScreenUtil.height / 2, 0);
        if (tipsOn && !tipShown[9]) {
            Resource.draw(g, 267, ScreenUtil.width / 2 - 10 - 45, ScreenUtil.height / 2 + 7, 0);
            Resource.draw(g, 284, ScreenUtil.width / 2 - 10, ScreenUtil.height / 2 + 7 - 45, 0);
            Resource.draw(g, 285, ScreenUtil.width / 2 - 10, ScreenUtil.height / 2 + 7 + 40, 0);
            Resource.draw(g, 286, ScreenUtil.width / 2 - 10 + 40, ScreenUtil.height / 2 + 7, 0);
        }
    }

    public final void unloadBrowseImages() {
        ResourceCache.release(9);
    }

    public final void unloadSoundImages() {
        ResourceCache.release(tileIds[2]);
        ResourceCache.release(75);
        ResourceCache.release(76);
        ResourceCache.release(77);
    }

    /**
     * On the first visit (choosingMusic), -21 turns music on and -22 turns it off, then the main
     * menu opens. On later visits any key other than the soft keys and FIRE toggles music, and
     * those three keys leave with the cursor on entry 2, the sound entry. updateMusic then starts
     * or stops playback to match.
     */
    public final void handleSoundToggle() {
        if (choosingMusic) {
            switch (keyAction) {
                case -22: {
                    musicOn = false;
                    state = 12;
                    choosingMusic = false;
                    openMainMenu(0);
                    unloadSoundImages();
                    break;
                }
                case -21: {
                    musicOn = true;
                    state = 12;
                    choosingMusic = false;
                    openMainMenu(0);
                    unloadSoundImages();
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (keyAction) {
                case -22:
                case -21:
                case 8: {
                    state = 12;
                    choosingMusic = false;
                    openMainMenu(2);
                    unloadSoundImages();
                    break;
                }
                default:
                    // Any other key, such as LEFT or RIGHT, toggles music.
                    if (keyAction != 0) {
                        musicOn = !musicOn;
                    }
                    break;
            }
        }
        keyAction = 0;
    }

    /**
     * Restarts the last track, or "menu" when none is named, whenever music is on and nothing is
     * playing; stops it when music is off.
     */
    public final void updateMusic() {
        if (musicOn) {
            if (musicPlayer == null || !musicPlayer.isPlaying()) {
                if (musicName == null || musicName.length() == 0) {
                    musicName = "menu";
                }
                playMusic(musicName, 255, -1);
            }
        } else if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }

    /**
     * Font.getFont(0, 0, 0) is the system, plain, medium font. The prompt is centred using six
     * times the width of one character.
     */
    public final void drawSoundOption(Graphics g) {
        for (int xi = 0; xi < screenCols; xi++) {
            for (int yi = 0; yi < screenRows; yi++) {
                Resource.draw(g, tileIds[2], xi * 36, yi * 36, 0);
            }
        }
        if (choosingMusic) {
            Font smallFont = Font.getFont(0, 0, 0);
            g.setFont(smallFont);
            g.setColor(0);
            g.drawString("是否开启音乐", (ScreenUtil.width - 6 * smallFont.stringWidth("是")) / 2,
                    ScreenUtil.height / 2, 0);
            g.drawString("是", 20, ScreenUtil.height - 30, 0);
            g.drawString("否", ScreenUtil.width - 40, ScreenUtil.height - 30, 0);
            g.setFont(font);
            return;
        }
        Resource.draw(g, 75, (ScreenUtil.width - Resource.get(75).getWidth()) / 2,
                (ScreenUtil.height - Resource.get(75).getHeight()) / 2 - 20, 0);
        int x = (ScreenUtil.width - 146) / 2;
        int y = ScreenUtil.height - 40 - 5;
        Resource.draw(g, 19, x - 40, y, 0);
        Resource.draw(g, 19, x + 150, y, 0);
        if (musicOn) {
            Resource.draw(g, 76, x + 20, y, 0);
            return;
        }
        Resource.draw(g, 77, x + 20, y, 0);
    }

    /**
     * Creates the off-screen page the help text is drawn into; helpCache 0 differs from helpScroll
     * 60, which forces the first draw.
     */
    public final boolean createHelpImage() {
        try {
            helpScroll = 60;
            helpCache = 0;
            helpImage = Image.createImage(getWidth(), getHeight());
            return true;
        } catch (Exception e) {
            unloadHelpImages();
            e.printStackTrace();
            System.out.println("help read err!!!");
            return false;
        }
    }

    /**
     * One key press scrolls ten lines of fontHeight + 4 pixels, e.g. 160 pixels with a 12-pixel
     * font. UP is refused while helpScroll is 40 or more, and DOWN once the end of the text is
     * within ten lines of the top. -22 returns to the main menu, on entry 5 from help (state 11)
     * or entry 6 otherwise.
     */
    public final void updateHelp() {
        switch (keyAction) {
            case -22: {
                unloadHelpImages();
                int target = 6;
                if (state == 11) {
                    target = 5;
                }
                state = returnState;
                if (!openMainMenu(target)) {
                    state = 11;
                    if (!createHelpImage()) {
                        state = 6;
                    }
                }
                break;
            }
            case 1:
                if (helpScroll >= 40) {
                    return;
                }
                helpScroll += (font.getHeight() + 4) * 10;
                break;
            case 6:
                if (helpScroll <= 40 - helpHeight + 10 * (font.getHeight() + 4)) {
                    return;
                }
                helpScroll -= (font.getHeight() + 4) * 10;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * Lays the text out character by character: a carriage return starts a new line, and a
     * character that would pass 10 + textWidth wraps. Only lines between y 40 and one line above
     * the bottom are drawn (anchor 36 = BOTTOM|LEFT), while helpHeight counts every line for the
     * scroll limit.
     */
    public final void drawHelpText(Graphics g) {
        try {
            Graphics buffer = helpImage.getGraphics();
            // redraw the off-screen page only when the scroll position changed
            if (helpCache != helpScroll) {
                helpCache = helpScroll;
                int tilesX = ScreenUtil.width / 36 + (ScreenUtil.width % 36 != 0 ? 1 : 0);
                int tilesY = ScreenUtil.height / 36 + (ScreenUtil.height % 36 != 0 ? 1 : 0);
                for (int x = 0; x < tilesX; x++) {
                    for (int y = 0; y < tilesY; y++) {
                        Resource.draw(buffer, tileIds[3], x * 36, y * 36, 0);
                    }
                }
                Resource.draw(buffer, 87, ScreenUtil.width - 45, ScreenUtil.height - 25, 0);
                buffer.setColor(0);
                buffer.setFont(font);
                int y = helpScroll;
                int x = 10;
                char[] text;
                if (state == 11) {
                    text = "\u6e38\u620f\u64cd\u4f5c\uff1a\r\u5de6\u79fb\uff1a\u5de6\u65b9\u5411\u952e/\u6570\u5b57\u952e4 \r\u53f3\u79fb\uff1a\u53f3\u65b9\u5411\u952e/\u6570\u5b57\u952e6 \r\u4e0a\u79fb\uff1a\u4e0a\u65b9\u5411\u952e/\u6570\u5b57\u952e2 \r\u4e0b\u79fb\uff1a\u4e0b\u65b9\u5411\u952e/\u6570\u5b57\u952e8 \r\u6d4f\u89c8\u5168\u56fe\uff1a\u5bfc\u822a\u952e/\u6570\u5b57\u952e5 \r\u9053\u5177\u7b80\u4ecb\uff1a \r\u7535\u6c60\uff1a\u4e3a\u5bf9\u78b0\u7269\u54c1\uff0c\u5f53\u4e24\u4e2a\u7535\u6c60\u63a5\u89e6\u65f6\uff0c\u4f1a\u6d88\u5931 \r\u5b9a\u65f6\u70b8\u5f39\uff1a\u5f53\u63a8\u52a8\u65f6\u542f\u52a8\uff0c\u4e00\u5b9a\u65f6\u95f4\u540e\u7206\u70b8\uff0c\u4e0a\u4e0b\u5de6\u53f3\u56db\u4e2a\u65b9\u5411\u7684\u975e\u5899\u7269\u54c1\u88ab\u70b8\u6389 \r\u76ae\u7403\uff1a\u53ef\u63a8\u52a8 \r\u9aa8\u5934\uff1a\u53ef\u63a8\u52a8\uff0c\u5f53\u72d7\u72d7\u6e05\u9192\u65f6\uff0c\u53ef\u4ee5\u7528\u9aa8\u5934\u5206\u6563\u5b83\u7684\u6ce8\u610f\u529b \r\u72d7\uff1a\u5f53\u72d7\u6e05\u9192\u65f6\uff0c\u662f\u4e0d\u80fd\u76f4\u63a5\u4ece\u5b83\u7684\u4e0a\u4e0b\u5de6\u53f3\u56db\u4e2a\u65b9\u5411\u9762\u524d\u7ecf\u8fc7 \r\u5f53\u72d7\u7761\u7740\u65f6\uff0c\u5b9d\u5b9d\u53ef\u4ee5\u7ecf\u8fc7\u72d7\u72d7\u9762\u524d\uff0c\u7ecf\u8fc7\u540e\u72d7\u4f1a\u6e05\u9192\u3002 \r\u95e8\u548c\u94a5\u5319\uff1a\u5fc5\u987b\u5f97\u5230\u94a5\u5319\u624d\u53ef\u4ee5\u901a\u8fc7\u95e8\uff0c\u4e00\u6b21\u53ea\u80fd\u643a\u5e26\u4e00\u6837\u628a\u94a5\u5319\u3002 \r\u6bd2\u5976\u74f6\uff1a\u8bef\u98df\u7684\u8bdd\u5bfc\u81f4\u6e38\u620f\u5931\u8d25 \r\u5976\u74f6\uff1a\u52a0\u5206\u7269\u54c1\uff0c\u6e38\u620f\u8fc7\u5173\u6761\u4ef6\u3002 \r\u68d2\u68d2\u7cd6\uff0c\u5976\u5634\uff0c\u7cd6\u679c\uff1a\u5747\u4e3a\u52a0\u5206\u7269\u54c1\u3002 \r\r"
                            .toCharArray();
                    Resource.draw(buffer, 143, (ScreenUtil.width - 70) / 2, 3, 0);
                } else {
                    text = aboutText.toCharArray();
                }
                helpHeight = 0;
                for (int i = 0; i < text.length; i++) {
                    if (text[i] == '\r') {
                        helpHeight += font.getHeight() + 4;
                        y += font.getHeight() + 4;
                        x = 10;
                    } else if (x + font.charWidth(text[i]) <= 10 + textWidth) {
                        if (y >= 40 && y < getHeight() - font.getHeight()) {
                            buffer.drawChar(text[i], x, y, 36);
                        }
                        x += font.charWidth(text[i]);
                    } else {
                        helpHeight += font.getHeight() + 4;
                        if ((y += font.getHeight() + 4) > 40 && y < getHeight() - font.getHeight()) {
                            buffer.drawChar(text[i], 10, y, 36);
                        }
                        x = 10 + font.charWidth(text[i]);
                    }
                }
            }
            g.drawImage(helpImage, getWidth() / 2, getHeight() / 2, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unloadHelpImages() {
        helpImage = null;
        ResourceCache.release(tileIds[3]);
        ResourceCache.release(143);
        ResourceCache.release(87);
    }

    /**
     * -22 leaves the opening story for the chapter map.
     */
    public final void handleStoryKeys() {
        if (keyAction == -22) {
            unloadStoryImages();
            state = 30;
            openChapterMenu(0);
        }
        keyAction = 0;
    }

    /**
     * -22 after the ending frees the caches, records the score in the table and returns to the
     * main menu with a reset timer.
     */
    public final void handleEndingKeys() {
        if (keyAction == -22) {
            unloadStoryImages();
            GameMap.cache = null;
            ResourceCache.clear();
            System.gc();
            totalScore += pendingScore;
            updateHighScores();
            pendingScore = 0;
            returnState = 12;
            state = 12;
            resetTimer();
            if (!openMainMenu(0)) {
                state = 6;
            }
            unloadConfirmImages();
        }
    }

    public final void unloadStoryImages() {
        ResourceCache.release(85);
        ResourceCache.release(84);
        ResourceCache.release(89);
        ResourceCache.release(150);
        ResourceCache.release(imgNavLeft);
        ResourceCache.release(imgNavRight);
    }

    /**
     * Scrolls the text up 4 pixels per frame inside a 140×60 window at (50, 232), wrapping at 140
     * pixels or at a newline. Once the last line has passed above y 200 the scroll starts over.
     * The caller's clip is saved and restored.
     */
    public final void drawStory(Graphics g) {
        for (int col = 0; col < screenCols; col++) {
            for (int row = 0; row < screenRows; row++) {
                Resource.draw(g, tileIds[1], col * 36, row * 36, 0);
            }
        }
        Resource.draw(g, 85, (ScreenUtil.width - Resource.get(85).getWidth()) / 2, 20, 0);
        Resource.draw(g, 275, (ScreenUtil.width - Resource.get(275).getWidth()) / 2,
                ScreenUtil.height - Resource.get(275).getHeight(), 0);
        Resource.draw(g, 84, ScreenUtil.width - Resource.get(84).getWidth(),
                ScreenUtil.height - Resource.get(84).getHeight(), 0);
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.setClip(50, 232, 140, 60);
        g.setFont(font);
        char[] text = (state == 35
                ? "\u8001\u5a46:\u8001\u516c~~\u6211\u56de\u6765\u4e86!\u5b9d\u5b9d\u600e\u4e48\u6837\u4e86?\n\u8001\u516c:TAT..\u8001\u5a46\u4f60\u53ef\u56de\u6765\u4e86~~!\n\u8001\u5a46:\u600e\u4e48\u5566?\u6211\u53ea\u662f\u51fa\u53bb\u4e86\u4e00\u5929\u800c\u5df2.\u563b\u563b,\u4f60\u548c\u5b9d\u5b9d\u76f8\u5904\u7684\u8fd8\u597d\u5417?\u6709\u6ca1\u6709\u7ed9\u5979\u5582\u5976\u5440?\n\u8001\u516c:\u6211\u2026\u2026\u5979\u53ef\u771f\u662f\u6211\u7684\u5c0f\u7956\u5b97\u554a\uff01\u6211\u4e5f\u7ec8\u4e8e\u660e\u767d\u8001\u5a46\u60a8\u6709\u591a\u7d2f\u4e86~\uff01\n\u8001\u5a46\uff1a\uff08\u770b\u6765\u8fd9\u6b21\u5b9d\u5b9d\u7ed9\u8001\u516c\u7684\u6559\u8bad\u5f88\u4e25\u5389\u561b\uff01\u563f\u563f~\uff09\u73b0\u5728\u624d\u77e5\u9053\u554a\uff1f\u8fd8\u4e0d\u7b97\u665a\u5566.\u90a3\u4ee5\u540e\u716e\u996d\u3001\u70e7\u83dc\u3001\u6e05\u6d01\u662f\u4e0d\u662f\u2026\u2026\n\u8001\u516c\uff1a\u6211\u2026\u2026\u6211\u5305\u4e86\uff0c\u53ea\u8981\u4e0d\u8ba9\u6211\u518d\u7167\u987e\u5c0f\u7956\u5b97\u4ec0\u4e48\u90fd\u597d\u8bf4\uff01\n\u8001\u5a46\uff1a\u4ec0\u4e48\u561b\uff0c\u5979\u53ef\u662f\u6211\u4eec\u7684\u5b9d\u8d1d\u8036\uff01\u54fc\uff01\u4ee5\u540e\u6bcf\u5468\u661f\u671f\u65e5\u4f60\u90fd\u5f97\u7167\u987e\u5979\uff0c\u597d\u4e86\u5c31\u8fd9\u4e48\u51b3\u5b9a\u4e86\uff01\u6211\u7761\u89c9\u53bb\u54af~\uff01\u8bb0\u5f97\u7ed9\u5b9d\u5b9d\u6362\u5c3f\u5e03\u54e6~\uff01\u8001\u516c~\uff01\n\u8001\u516c\uff1a\u2026\u2026T_T\uff0c\u6211\u5230\u5e95\u54ea\u5f97\u7f6a\u4f60\u4e86\uff0c\u5c0f\u5b9d\u8d1d~\uff01"
                : "\u4eca\u5929\u5988\u5988\u4e0d\u5728\uff0c\u65f6\u9ae6\u5976\u7238\u8981\u4eb2\u81ea\u5e26\u5b9d\u5b9d\u53bb\u6e38\u73a9\uff0c\u8fd9\u8fb9\u6311\u9009\u5976\u7c89\uff0c\u90a3\u8fb9\u5b9d\u5b9d\u5927\u54ed\uff0c\u5929\u5450\uff0c\u597d\u5fd9\u3002\u8eab\u4e3a\u4e00\u4e2a\u5976\u7238\u7684\u804c\u8d23\u6240\u5728\u4e0d\u4ec5\u8981\u7167\u987e\u597d\u5b9d\u5b9d\u7684\u6e29\u9971\uff0c\u8fd8\u8981\u968f\u65f6\u7167\u770b\u597d\u5b9d\u5b9d\u4e0d\u8981\u8ba9\u4ed6\u4e71\u8dd1\uff0c\u88ab\u9644\u8fd1\u7684\u72d7\u72d7\u54ac\u5230\u3002")
                .toCharArray();
        int x = 50;
        int y = 272;
        textScroll -= 4;
        for (int idx = 0; idx < text.length; idx++) {
            if (text[idx] == '\n') {
                x = 50;
                y += font.getHeight() + 2;
            } else {
                if (x + font.charWidth(text[idx]) - 50 > 140) {
                    x = 50;
                    y += font.getHeight() + 2;
                }
                g.drawChar(text[idx], x, y + textScroll, 20);
                x += font.charWidth(text[idx]);
            }
        }
        if (y + textScroll < 200) {
            textScroll = 0;
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Record 44 stays 0 until handleLevelEnd reaches level 3; until then each new game gets tips
     * with ten unshown flags.
     */
    public final void initTips() {
        if (getRecordInt(44) == 0) {
            tipsOn = true;
            tipIndex = 0;
            tipShown = new boolean[]{false, false, false, false, false, false, false, false, false, false};
            return;
        }
        if (getRecordInt(44) > 0) {
            tipsOn = false;
            tipShown = null;
        }
    }

    /**
     * loadProgress starts at the clock's last decimal digit, 0..9.
     */
    public final void startLoad(int target) {
        state = 9;
        loadTarget = target;
        loadStep = 0;
        loadProgress = (int) (System.currentTimeMillis() % 10L);
    }

    public final void unloadLoadingImages() {
        ResourceCache.release(96);
        ResourceCache.release(95);
    }

    /**
     * The first frame (loadStep 0) does the whole load for loadTarget and puts the bar at 30..39.
     * Later frames only add 0..9 from the clock until it hits 100, roughly 15 frames. The frame
     * after that enters play if loading succeeded (loadStep 1), or falls back to the main menu.
     */
    public final void updateLoading() {
        if (loadStep == 0) {
            switch (loadTarget) {
                case 0:
                    loadMode = 0;
                    if (deadline != 0L) {
                        pauseTimer();
                    }
                    unloadMenu();
                    levelIndex = 0;
                    if (!startGame(levelIndex)) {
                        loadStep = 2;
                        break;
                    }
                    loadStep = 1;
                    break;
                case 8:
                    if (state == 12) {
                        unloadMenu();
                    } else {
                        clearMenuImages();
                        clearGame();
                    }
                    levelIndex = savedLevel;
                    if (!startGame(savedLevel)) {
                        loadStep = 2;
                        break;
                    }
                    loadStep = 1;
                    break;
                case 9:
                    clearMenuImages();
                    clearGame();
                    unloadResult();
                    if (levelIndex < levelIds.length) {
                        if (!startGame(levelIndex)) {
                            loadStep = 2;
                            break;
                        }
                        loadStep = 1;
                    }
                    break;
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110: {
                    // A chapter picked from the chapter map restores the score saved for that
                    // chapter; a new-game run keeps its running total.
                    if (resumeFlag == 1) {
                        newGameFlag = false;
                        storedLevel = 0;
                        if (loadTarget == 105) {
                            totalScore = getLevelStat(4);
                        } else if (loadTarget == 106) {
                            totalScore = getLevelStat(5);
                        } else if (loadTarget == 108) {
                            totalScore = getLevelStat(3);
                        } else if (loadTarget == 109) {
                            totalScore = getLevelStat(1);
                        } else if (loadTarget == 110) {
                            totalScore = getLevelStat(2);
                        }
                    }
                    int group = 0;
                    if (loadTarget == 105) {
                        group = 4;
                    } else if (loadTarget == 106) {
                        group = 5;
                    } else if (loadTarget == 108) {
                        group = 3;
                    } else if (loadTarget == 109) {
                        group = 1;
                    } else if (loadTarget == 110) {
                        group = 2;
                    }
                    // group equals 5 - cursor on the chapter map: 107 → 0, 109 → 1, 110 → 2, 108 →
                    // 3, 105 → 4, 106 → 5. Each chapter starts 5 × group levels in, e.g. group 2
                    // starts at level 10.
                    levelIndex = (new int[]{0, 5, 10, 15, 20, 25})[group];
                    loadMode = 0;
                    if (deadline != 0L) {
                        resetTimer();
                    }
                    unloadMenu();
                    if (!startGame(levelIndex)) {
                        loadStep = 2;
                        break;
                    }
                    loadStep = 1;
                    break;
                }
                case 151:
                    loadMode = 0;
                    if (deadline != 0L) {
                        pauseTimer();
                    }
                    unloadMenu();
                    if (!startGame(142)) {
                        loadStep = 2;
                        break;
                    }
                    loadStep = 1;
                    break;
                default:
                    loadStep = 1;
                    break;
            }
            // Once the real load is done, the bar is set to 30..39.
            loadProgress = (int) (System.currentTimeMillis() % 10L) + 30;
            return;
        }
        // Checked before the bar is advanced, so the switch happens on the frame after it reaches
        // 100.
        if (loadProgress == 100) {
            switch (loadTarget) {
                case 0:
                case 8:
                case 9:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 151:
                    if (loadStep == 1) {
                        state = 0;
                        break;
                    }
                    state = 12;
                    if (!openMainMenu(0)) {
                        state = 6;
                    }
                    break;
                default:
                    break;
            }
        }
        loadProgress += (int) (System.currentTimeMillis() % 10L);
        if (loadProgress >= 100) {
            loadProgress = 100;
            unloadLoadingImages();
        }
    }

    /**
     * The bar is revealed through a clip of width screen × progress / 100 - 33, e.g. 87 pixels at
     * 50% on a 240-pixel screen.
     */
    public final void drawLoading(Graphics g) {
        for (int x = 0; x < screenCols; x++) {
            for (int y = 0; y < screenRows; y++) {
                Resource.draw(g, tileIds[1], x * 36, y * 36, 0);
            }
        }
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        Resource.draw(g, 96, 70, 30, 0);
        Resource.draw(g, 273, 50, 200, 0);
        Resource.draw(g, 274, 25, 242, 0);
        g.setClip(0, 245, ScreenUtil.width * loadProgress / 100 - 33, 20);
        Resource.draw(g, 95, 28, 246, 0);
        Resource.draw(g, 95, 70, 246, 0);
        Resource.draw(g, 95, 105, 246, 0);
        Resource.draw(g, 95, 145, 246, 0);
        Resource.draw(g, 95, 170, 246, 0);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.setColor(0);
        g.drawString(loadProgress + "%", ScreenUtil.width - 60, 224, 0);
    }

    public final void resetShopSel(int shopState) {
        shopIndex = 0;
        shopSelected = -1;
    }

    /**
     * Description screen (33): -21 or FIRE adds five of the selected item and returns to the shop
     * list; -22 returns as well.
     */
    public final void updateShopDesc() {
        if (shopIndex >= 0 && shopIndex < shopItemIds.length) {
            switch (keyAction) {
                case -22:
                    if (shopSelected >= 0) {
                        shopSelected = -1;
                        break;
                    }
                    state = 34;
                    break;
                case -21:
                case 8:
                    if (shopIndex >= 0 && shopIndex < shopItemIds.length && shopSelected == -1) {
                        addLevelStat(shopIndex);
                    }
                    state = 34;
                    break;
                default:
                    break;
            }
            keyAction = 0;
        }
    }

    /**
     * Shop list: -22 resumes play and extends the deadline. -21 or FIRE uses an owned item by
     * entering aim mode (37); when none are left it opens the purchase dialog at price 2. UP and
     * DOWN wrap over the three rows.
     */
    public final void updateShop() {
        switch (keyAction) {
            case -22:
                state = 0;
                pauseTimer();
                unloadShopImages();
                break;
            case -21:
            case 8:
                // Item counts live in records 41..43, indexed by shop row.
                if (getLevelCount(shopIndex) > 0) {
                    prepareItemPlacement();
                    state = 37;
                    unloadShopImages();
                    break;
                }
                returnState = state;
                state = 39;
                setDialog(shopIndex + 1, 2);
                // Shop row i is purchase item i + 1, because itemNames[0] is the level purchase.
                messages[0] = buildPurchaseText(itemNames[shopIndex + 1], (short) (shopIndex + 1), 2);
                break;
            case 1 /* UP */:
                if (shopIndex > 0) {
                    shopIndex--;
                    break;
                }
                shopIndex = shopItemIds.length - 1;
                break;
            case 6 /* DOWN */:
                if (shopIndex < shopItemIds.length - 1 && shopIndex >= 0) {
                    shopIndex++;
                    break;
                }
                shopIndex = 0;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    public final void unloadShopImages() {
        ResourceCache.release(86);
        ResourceCache.release(87);
        for (int i = 0; i < shopItemIds.length; i++) {
            ResourceCache.release(shopItemIds[i]);
        }
    }

    /**
     * Rows are 43 pixels apart starting at y 65. The selected row uses the second half of
     * shopIconIds (3 + item) and the style-3 digit strip for its count; the other rows use style
     * 2.
     */
    public final void drawShop(Graphics g) {
        g.setFont(font);
        for (int xi = 0; xi < screenCols; xi++) {
            for (int yi = 0; yi < screenRows; yi++) {
                Resource.draw(g, tileIds[3], xi * 36, yi * 36, 0);
            }
        }
        if (state == 33) {
            g.drawString("是否购买‘" + shopItemNames[shopIndex] + "'?", 20, 40, 0);
            int length = buyPrompt.length();
            int x = 20;
            int y = 80;
            char[] chars = buyPrompt.toCharArray();
            for (int idx = 0; idx < length; idx++) {
                if (chars[idx] != '\n') {
                    // Wraps before a character would pass x 220, allowing about 13 pixels per
                    // character.
                    if (x + 13 > 220) {
                        y += font.getHeight();
                        x = 20;
                    }
                    g.drawChar(chars[idx], x, y, 36);
                    x += font.charWidth(chars[idx]) + 1;
                }
            }
        } else if (state == 34) {
            String description = shopDescriptions[shopIndex];
            int length = description.length();
            char[] chars = description.toCharArray();
            Resource.draw(g, 282, (ScreenUtil.width - Resource.get(282).getWidth()) / 2, 0, 0);
            Resource.draw(g, 150, 0, ScreenUtil.height - 110, 0);
            int y = ScreenUtil.height - 60;
            int x = 16;
            for (int idx = 0; idx < length; idx++) {
                if (x + 13 >= 210) {
                    y += font.getHeight();
                    x = 16;
                }
                g.drawChar(chars[idx], x, y, 36);
                x += font.charWidth(chars[idx]);
            }
            for (int item = 0; item < shopItemIds.length; item++) {
                g.setColor(0);
                if (shopIndex == item) {
                    g.setColor(255);
                    Resource.draw(g, shopIconIds[3 + item], 55, item * 43 + 65, 0);
                    // A small mark taken from the digit strip at x 110, the cell after its ten
                    // 11-pixel digits, drawn before the count.
                    Resource.drawRegion(g, Resource.get(337).getImage(), 110, 0, 11, 11, 0, 150, item * 43 + 70, 0);
                    drawNumber(getLevelCount(item), g, 160, item * 43 + 70, 3, 0);
                } else {
                    Resource.draw(g, shopIconIds[item], 55, item * 43 + 65, 0);
                    Resource.drawRegion(g, Resource.get(152).getImage(), 110, 0, 11, 11, 0, 150, item * 43 + 70, 0);
                    drawNumber(getLevelCount(item), g, 160, item * 43 + 70, 2, 0);
                }
            }
        }
        Resource.draw(g, 86, 30, ScreenUtil.height - Resource.get(86).getHeight(), 0);
        Resource.draw(g, 87, ScreenUtil.width - Resource.get(86).getWidth() - 30,
                ScreenUtil.height - Resource.get(86).getHeight(), 0);
    }

    /**
     * Item 1 gets an effect actor centred on the screen; the other items get an aim cursor
     * starting on the player's tile. placeStep 5 leaves the cursor idle.
     */
    public final void prepareItemPlacement() {
        if (shopIndex == 1) {
            placeSprite = new Actor(Resource.getAnimation(318), getWidth() / 2, getHeight() / 2);
        } else {
            placeSprite = new Actor(Resource.getAnimation(295), player.x, player.y);
            placeSprite.tile = player.tile;
        }
        placeStep = 5;
    }

    /**
     * Runs while the chosen item plays out. For items 0 and 2 it waits for the affected sprite's
     * animation, leaves item 2's dog on frame 2 of action 10, and resumes play with the deadline
     * extended. For item 1 it waits for the effect, then restarts the clock with a full 3 minutes.
     */
    public final void updatePlacement() {
        player.placed = false;
        if (placeTarget >= 0 && (shopIndex == 0 || shopIndex == 2)) {
            map.update();
            sprites[placeTarget].update();
            if (!sprites[placeTarget].animating) {
                state = 0;
                if (shopIndex == 2) {
                    sprites[placeTarget].setFrame(10, 2);
                }
                pauseTimer();
                centerOnPlayer();
                resetPlacement();
            }
        }
        if (placeTarget == 0 && shopIndex == 1) {
            map.update();
            placeSprite.update();
            if (!placeSprite.animating) {
                state = 0;
                centerOnPlayer();
                resetTimer();
                startTimer();
                resetPlacement();
            }
        }
    }

    /**
     * Applies an item at the cursor tile and spends one from its record. Item 0 destroys objects
     * of types 45, 47, 49, 52 and 56 through consumeTile, with placeFlag selecting the effect;
     * item 1 needs no target; item 2 works only on a dog, setting status 10. Returns the index
     * that updatePlacement waits on, or -1 when nothing happened and aiming goes on.
     */
    public final int tryPlace(int tileIndex, int item) {
        int tileType = map.objects[tileIndex];
        if (item == 0) {
            switch (tileType) {
                case 45:
                case 47:
                case 49:
                case 52:
                case 56: {
                    placeFlag = 1;
                    consumeTile(tileIndex, true);
                    consumeItem(item);
                    return spriteIndexAt(tileIndex);
                }
                default:
                    break;
            }
        } else {
            if (item == 1) {
                placeSprite.status = 0;
                placeSprite.playAction(0, 0);
                consumeItem(item);
                return 0;
            }
            if (item == 2 && tileType == 56) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i] != null && sprites[i].tile == tileIndex) {
                        sprites[i].status = 10;
                        sprites[i].playAction(sprites[i].status, 0);
                        consumeItem(item);
                        return i;
                    }
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * The cursor moves one tile in four 9-pixel steps, scrolling the map instead when it is past
     * the centre, and its tile index changes on the fourth step. A new direction is read from the
     * held key only when idle. With no key held lastKey is 0, canMoveDir(0) is false and placeStep
     * snaps back to 4. Item 1 takes no direction.
     */
    public final void updateAim() {
        int halfW = getWidth() / 2;
        int halfH = getHeight() / 2;
        int tileW = map.tileWidth();
        int tileH = map.tileHeight();
        int width = getWidth();
        int height = getHeight();
        int mapW = map.width();
        int mapH = map.height();
        updateMoveTimer();
        int key = keyAction;
        if (placeStep >= 4 && placeTarget == -1 && shopIndex != 1) {
            placeDir = lastKey;
            placeStep = 0;
        }
        if (placeStep < 4) {
            if (placeStep == 0) {
                placeOk = canMoveDir(placeDir);
            }
            if (placeOk) {
                switch (placeDir) {
                    case 1:
                        if (map.y >= mapPad && placeSprite.y <= halfH) {
                            map.y -= 9;
                            if (placeStep == 3) {
                                placeSprite.tile -= map.columns();
                            }
                            break;
                        }
                        if (map.y >= mapPad && placeSprite.y > halfH || map.y < 2 * mapPad && placeSprite.y >= tileH) {
                            placeSprite.y -= 9;
                            if (placeStep == 3) {
                                placeSprite.tile -= map.columns();
                            }
                        }
                        break;
                    case 2:
                        if (map.x >= mapPad && placeSprite.x <= halfW) {
                            map.x -= 9;
                            if (placeStep == 3) {
                                placeSprite.tile--;
                            }
                            break;
                        }
                        if (map.x >= mapPad && placeSprite.x > halfW || map.x < 2 * mapPad && placeSprite.x >= tileW) {
                            placeSprite.x -= 9;
                            if (placeStep == 3) {
                                placeSprite.tile--;
                            }
                        }
                        break;
                    case 5:
                        if (map.x <= mapW - width - mapPad && placeSprite.x >= halfW) {
                            map.x += 9;
                            if (placeStep == 3) {
                                placeSprite.tile++;
                            }
                            break;
                        }
                        if (map.x <= mapW - width - mapPad && placeSprite.x < halfW
                                || map.x > mapW - width - 2 * mapPad && placeSprite.x <= width - tileW) {
                            placeSprite.x += 9;
                            if (placeStep == 3) {
                                placeSprite.tile++;
                            }
                        }
                        break;
                    case 6:
                        if (map.y <= mapH - height - mapPad && placeSprite.y >= halfH) {
                            map.y += 9;
                            if (placeStep == 3) {
                                placeSprite.tile += map.columns();
                            }
                            break;
                        }
                        if (map.y <= mapH - height - mapPad && placeSprite.y < halfH
                                || map.y > mapH - height - 2 * mapPad && placeSprite.y <= height - tileH) {
                            placeSprite.y += 9;
                            if (placeStep == 3) {
                                placeSprite.tile += map.columns();
                            }
                        }
                        break;
                    default:
                        break;
                }
                placeStep++;
            } else {
                placeStep = 4;
            }
        }
        // -21 or FIRE tries the item only while no target is pending; -22 cancels back to
        // returnState.
        if (key != -21 && key != 8 || placeTarget != -1) {
            if (key == -22) {
                state = returnState;
                pauseTimer();
                centerOnPlayer();
                resetPlacement();
            }
        } else {
            placeTarget = tryPlace(placeSprite.tile, shopIndex);
        }
        keyAction = 0;
    }

    /**
     * Allows a move only while the cursor is at least two tiles from the screen edge it moves
     * towards; unknown directions give false.
     */
    public final boolean canMoveDir(int dir) {
        if (dir == 1) {
            if (placeSprite.y >= 2 * map.tileHeight()) {
                return true;
            }
        } else if (dir == 6) {
            if (placeSprite.y <= ScreenUtil.height - 2 * map.tileHeight()) {
                return true;
            }
        } else if (dir == 2) {
            if (placeSprite.x >= 2 * map.tileWidth()) {
                return true;
            }
        } else if (dir == 5 && placeSprite.x <= ScreenUtil.width - 2 * map.tileWidth()) {
            return true;
        }
        return false;
    }

    /**
     * Image 86 shows on a valid target for the selected item, and for item 1 at all times; image
     * 335 shows otherwise.
     */
    public final void drawAim(Graphics g) {
        drawGame(g);
        placeSprite.paint(g, 0);
        if (isTileIn(placeSprite.tile, blockingIds) && shopIndex == 0
                || map.objects[placeSprite.tile] == 56 && shopIndex == 2 || shopIndex == 1) {
            Resource.draw(g, 86, (ScreenUtil.width - 45) / 2, ScreenUtil.height - 30, 0);
            return;
        }
        Resource.draw(g, 335, (ScreenUtil.width - 37) / 2, ScreenUtil.height - 30, 0);
    }

    public final boolean isTileIn(int tileIndex, int[] candidates) {
        int tileType = map.objects[tileIndex];
        for (int idx = 0; idx < candidates.length; idx++) {
            if (tileType == candidates[idx]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the pending target and unloads the two effect images.
     */
    public final void resetPlacement() {
        placeTarget = -1;
        ResourceCache.unload(283);
        ResourceCache.unload(318);
    }

    /**
     * Builds an empty mapRows × mapCols grid for the editor, with objects set to -1 and ground to
     * 0; pointValues is left alone.
     */
    public final boolean loadEditMap() {
        try {
            storageFull = false;
            map = new GameMap(levelId);
            map.setup(3);
            map.objects = new int[mapRows * mapCols];
            map.ground = new int[mapRows * mapCols];
            map.fill(map.objects, -1);
            map.fill(map.ground, 0);
            resetSprites();
            loadSprites(map.objects, false);
            tickCount = 0;
            editTool = 0;
            editCol = 0;
            editRow = 0;
            editSub = 0;
            editMode = false;
            return true;
        } catch (Exception e) {
            clearGame();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the actors from the grid every frame so edits show at once. tickCount wraps at 999
     * and drives the cursor blink. A preview actor is made for object tools 1..14.
     */
    public final void updateEdit() {
        tickCount++;
        loadSprites(map.objects, false);
        if (tickCount > 999) {
            tickCount = 1;
        }
        if (editTool > 0 && editTool < 15) {
            editPreview = new Actor();
            editPreview.reload(0, 0, itemImageIds[editTool - 1]);
            editPreview.setFrame(0, editSub);
        }
    }

    /**
     * Outside edit mode the arrows move the cursor with wrap-around. FIRE enters edit mode, where
     * UP and DOWN cycle the tools (0..14 + groundTypes, wrapping) and LEFT or RIGHT switch tool 7
     * between variants 0 and 1. FIRE in edit mode places the tool and leaves edit mode. -21 opens
     * the editor menu of commands 10, 13, 11 and 4.
     */
    public final void updateEditor() {
        if (keyAction != 0) {
            storageFull = false;
        }
        switch (keyAction) {
            case -21: {
                state = 16;
                returnState = 7;
                setMenu(new int[]{10, 13, 11, 4}, null, 0);
                menuBgImage = -1;
                menuType = 0;
                menuArg = 0;
                break;
            }
            case 1 /* UP */:
                if (!editMode) {
                    editRow = editRow > 0 ? editRow - 1 : mapRows - 1;
                    break;
                }
                editSub = 0;
                // UP from tool 0 wraps to the last ground tool.
                editTool = editTool > 0 ? editTool - 1 : itemImageIds.length + map.groundTypes;
                break;
            case 2 /* LEFT */:
                if (!editMode) {
                    editCol = editCol > 0 ? editCol - 1 : mapCols - 1;
                    break;
                }
                if (editTool == 7) {
                    editSub = editSub == 0 ? 1 : 0;
                }
                break;
            case 5 /* RIGHT */:
                if (!editMode) {
                    editCol = editCol < mapCols - 1 ? editCol + 1 : 0;
                    break;
                }
                if (editTool == 7) {
                    editSub = editSub == 0 ? 1 : 0;
                }
                break;
            case 6 /* DOWN */:
                if (!editMode) {
                    editRow = editRow < mapRows - 1 ? editRow + 1 : 0;
                    break;
                }
                editSub = 0;
                editTool = editTool < itemImageIds.length + map.groundTypes ? editTool + 1 : 0;
                break;
            case 8 /* FIRE */:
                if (editMode) {
                    placeEditTile();
                }
                editMode = !editMode;
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    /**
     * Keeps the cursor centred unless that would scroll past a map edge. The cell blinks every 5
     * frames between the tool preview and the complementary colour.
     */
    public final void drawEditor(Graphics g) {
        if (editCol * map.tileWidth() > getWidth() / 2 && (mapCols - editCol) * map.tileWidth() > getWidth() / 2) {
            map.x = editCol * map.tileWidth() - getWidth() / 2;
        } else if (editCol * map.tileWidth() > getWidth() / 2
                && (mapCols - editCol) * map.tileWidth() < getWidth() / 2) {
            map.x = mapCols * map.tileWidth() - getWidth();
        } else if (editCol * map.tileWidth() < getWidth() / 2
                && (mapCols - editCol) * map.tileWidth() > getWidth() / 2) {
            map.x = 0;
        }
        if (editRow * map.tileHeight() > getHeight() / 2
                && (mapRows - editRow) * map.tileHeight() > getHeight() / 2) {
            map.y = editRow * map.tileHeight() - getHeight() / 2;
        } else if (editRow * map.tileHeight() > getHeight() / 2
                && (mapRows - editRow) * map.tileHeight() < getHeight() / 2) {
            map.y = mapRows * map.tileHeight() - getHeight();
        } else if (editRow * map.tileHeight() < getHeight() / 2
                && (mapRows - editRow) * map.tileHeight() > getHeight() / 2) {
            map.y = 0;
        }
        map.paint(g);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                int col = sprites[i].tile % map.columns();
                int row = sprites[i].tile / map.columns();
                if (col >= map.firstCol && col < map.firstCol + map.viewWidth / map.tileWidth() && row >= map.firstRow
                        && row < map.firstRow + map.viewHeight / map.tileHeight()) {
                    sprites[i].x = col * map.tileWidth() + 10 - map.x;
                    sprites[i].y = row * map.tileHeight() + 10 - map.y;
                    sprites[i].paint(g, 0);
                }
            }
        }
        if (player != null) {
            player.x = player.tile % map.columns() * map.tileWidth() + 10 - map.x;
            player.y = player.tile / map.columns() * map.tileHeight() + 10 - map.y;
            player.paint(g, 0);
        }
        if (editMode) {
            g.setFont(font);
            g.drawString("编辑", getWidth() - 40, getHeight() - 20, 65);
        }
        // blinking cursor over the selected cell
        if (tickCount / 5 % 2 == 0) {
            // Eraser: a solid block in the cursor colour; object tools: the preview actor; ground
            // tools: the ground image.
            if (editTool == 0) {
                g.setColor(colorR, colorG, colorB);
                g.fillRect(editCol * map.tileWidth() - map.x, editRow * map.tileHeight() - map.y, map.tileWidth(),
                        map.tileHeight());
            } else if (editTool > 0 && editTool < 15) {
                editPreview.x = editCol * map.tileWidth() + 10 - map.x;
                editPreview.y = editRow * map.tileHeight() + 10 - map.y;
                editPreview.paint(g, 0);
            } else if (editTool > 14 && editTool < 18) {
                g.drawImage(map.groundImages[editTool - 15], editCol * map.tileWidth() - map.x,
                        editRow * map.tileHeight() - map.y, 20);
            }
        } else if (tickCount / 5 % 2 == 1) {
            // The off phase fills the complementary colour, e.g. red 175 becomes 80.
            g.setColor(255 - colorR, 255 - colorG, 255 - colorB);
            g.fillRect(editCol * map.tileWidth() - map.x, editRow * map.tileHeight() - map.y, map.tileWidth(),
                    map.tileHeight());
        }
        if (storageFull) {
            g.setFont(font);
            g.setColor(16776960);
            g.drawString("空间已满", getWidth() / 2, getHeight() / 2 - 30, 33);
            g.drawString("请删除已有地图", getWidth() / 2, getHeight() / 2 - 10, 33);
        }
    }

    public final void leaveGame() {
        clearGame();
    }

    /**
     * Object tools write code (tool - 1) × 10 + variant, e.g. tool 7 variant 1 gives 61. Ground
     * tools write ground type tool - 14 and clear the object. The eraser clears both.
     */
    public final void placeEditTile() {
        if (editTool == 0) {
            map.objects[editRow * mapCols + editCol] = -1;
            map.ground[editRow * mapCols + editCol] = 0;
            return;
        }
        if (editTool > 0 && editTool < itemImageIds.length + 1) {
            if (editTool == 1) {
                // only one player start allowed
                for (int i = 0; i < map.objects.length; i++) {
                    if (map.objects[i] == 0) {
                        return;
                    }
                }
            }
            map.objects[editRow * mapCols + editCol] = (editTool - 1) * 10 + editSub;
            map.ground[editRow * mapCols + editCol] = 0;
            return;
        }
        if (editTool > itemImageIds.length && editTool < itemImageIds.length + map.groundTypes + 1) {
            map.objects[editRow * mapCols + editCol] = -1;
            map.ground[editRow * mapCols + editCol] = editTool - itemImageIds.length;
        }
    }

    public final boolean loadMapEditor() {
        try {
            initMapEditor();
            return true;
        } catch (Exception e) {
            clearPreview();
            e.printStackTrace();
            return false;
        }
    }

    public final void updateMapEditor() {
        updateMapSettings();
    }

    public final void drawMapEditor(Graphics g) {
        drawMapEditorUi(g);
    }

    public final void clearPreview() {
        previewSprites = null;
    }

    /**
     * Defaults for a new custom map: name "map", 10×10 cells and the default cursor colour.
     */
    public final void initMapEditor() {
        previewSprites = new Actor[2];
        previewSprites[0] = new Actor(Resource.getAnimation(55), 0, 0);
        previewSprites[1] = new Actor(Resource.getAnimation(55), 0, 0);
        fieldSel = 0;
        blinkTick = 0;
        mapName = "map";
        mapCols = 10;
        mapRows = 10;
        colorR = 175;
        colorG = 219;
        colorB = 245;
    }

    /**
     * The slider knob sits at x = 87 + value × 50 / 255, e.g. 175 gives 87 + 34 = 121. The text
     * cursor is drawn only under fields 0..2, and fieldSel - 3 picks the highlighted slider.
     */
    public final void drawMapEditorUi(Graphics g) {
        g.setColor(5899952);
        g.fillRect(0, 0, getWidth(), getHeight());
        previewSprites[0].visible = true;
        previewSprites[1].visible = true;
        // Preview rows: three frames of animation 55 at y 60, 80 and 100 next to the three text
        // fields, and frame 3 at y 120 next to the colour box.
        for (int i = 0; i < 3; i++) {
            previewSprites[0].setPosition(57, 60 + i * 20);
            previewSprites[0].setFrame(i, 0);
            previewSprites[0].paint(g, 0);
            previewSprites[1].setPosition(107, 60 + i * 20);
            previewSprites[1].setFrame(0, 0);
            previewSprites[1].paint(g, 0);
        }
        previewSprites[0].setPosition(57, 120);
        previewSprites[0].setFrame(3, 0);
        previewSprites[0].paint(g, 0);
        g.setColor(colorR, colorG, colorB);
        g.fillRect(37, 130, 30, 30);
        g.setColor(16777215);
        g.drawRect(37, 130, 30, 30);
        g.setFont(font);
        g.drawString("R", 82, 136, 65);
        g.fillRect(87, 133, 50, 1);
        g.drawString("G", 82, 148, 65);
        g.fillRect(87, 145, 50, 1);
        g.drawString("B", 82, 160, 65);
        g.fillRect(87, 157, 50, 1);
        for (int i = 0; i < 3; i++) {
            g.setColor(16720418);
            if (i == fieldSel - 3) {
                g.setColor(61166);
            }
            int value = i == 0 ? colorR : (i == 1 ? colorG : (i == 2 ? colorB : 0));
            g.fillArc(87 + value * 50 / 255, 130 + i * 12, 3, 7, 0, 360);
        }
        g.setColor(16777215);
        g.drawString(mapName, 107, 60, 65);
        g.drawString(new Integer(mapCols).toString(), 107, 80, 65);
        g.drawString(new Integer(mapRows).toString(), 107, 100, 65);
        if (fieldSel < 3) {
            String field;
            switch (fieldSel) {
                case 0:
                    field = mapName;
                    break;
                case 1:
                    field = new Integer(mapCols).toString();
                    break;
                case 2:
                    field = new Integer(mapRows).toString();
                    break;
                default:
                    field = "";
                    break;
            }
            drawTextField(g, field, 16777215, 107, 60 + fieldSel * 20, 1, 15, font, 1);
        }
    }

    /**
     * -21 opens the editor with these settings and -22 returns to the main menu. UP and DOWN wrap
     * over the six fields. FIRE sets paused, which halts updates until it is cleared.
     */
    public final void updateMapSettings() {
        switch (keyAction) {
            case -22:
                clearPreview();
                state = 12;
                if (!openMainMenu(0)) {
                    state = 5;
                    if (!loadMapEditor()) {
                        state = 6;
                    }
                }
                break;
            case -21: {
                clearPreview();
                state = 7;
                loadEditMap();
                break;
            }
            case 1 /* UP */:
                if (fieldSel == 0) {
                    fieldSel = 5;
                    break;
                }
                fieldSel--;
                break;
            case 6 /* DOWN */:
                if (fieldSel == 5) {
                    fieldSel = 0;
                    break;
                }
                fieldSel++;
                break;
            case 8 /* FIRE */:
                paused = true;
                break;
            default:
                break;
        }
        // Reads lastKey, so a held LEFT or RIGHT keeps changing the selected colour by one per
        // frame within 0..255.
        switch (lastKey) {
            case 2:
                switch (fieldSel) {
                    case 3:
                        if (colorR > 0) {
                            colorR--;
                            break;
                        }
                        colorR = 0;
                        break;
                    case 4:
                        if (colorG > 0) {
                            colorG--;
                            break;
                        }
                        colorG = 0;
                        break;
                    case 5:
                        if (colorB > 0) {
                            colorB--;
                            break;
                        }
                        colorB = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (fieldSel) {
                    case 3:
                        if (colorR < 255) {
                            colorR++;
                            break;
                        }
                        colorR = 255;
                        break;
                    case 4:
                        if (colorG < 255) {
                            colorG++;
                            break;
                        }
                        colorG = 255;
                        break;
                    case 5:
                        if (colorB < 255) {
                            colorB++;
                            break;
                        }
                        colorB = 255;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        keyAction = 0;
    }

    public final int measureText(String text, Font font) {
        char[] chars = text.toCharArray();
        return font.charsWidth(chars, 0, chars.length);
    }

    public final int fontHeight(Font font) {
        return font.getHeight();
    }

    /**
     * Blinking cursor: drawn while blinkTick is below 5, hidden from 5 to 9, then reset, so about
     * five frames each way. anchor 1 puts it at x plus half the text width, which is the text's
     * right end when the text is drawn centred on x, as drawMapEditorUi does.
     */
    public final void drawTextField(Graphics g, String text, int color, int x, int y, int cursorWidth, int cursorHeight,
            Font font, int anchor) {
        g.setColor(color);
        if (blinkTick < 5) {
            switch (anchor) {
                case 1:
                    g.fillRect(x + measureText(text, font) / 2, y - fontHeight(font), cursorWidth, cursorHeight);
                    break;
                case 4:
                    g.fillRect(x + measureText(text, font), y - fontHeight(font), cursorWidth, cursorHeight);
                    break;
                case 8:
                    g.fillRect(x, y - fontHeight(font), cursorWidth, cursorHeight);
                    break;
                default:
                    break;
            }
        } else if (blinkTick >= 10) {
            blinkTick = 0;
        }
        blinkTick++;
    }

    /**
     * Bytes come back signed from the record, so colour bytes above 127 are restored here, e.g.
     * -81 becomes 175.
     */
    private int toUnsigned(int val) {
        if (val > -1) {
            return val;
        }
        return 256 + val;
    }

    /**
     * Record layout: byte 0 is the tile width; bytes 1-2 and 3-4 hold columns and rows as high and
     * low base-256 digits; bytes 5-7 hold RGB. One byte per ground cell follows, then one per
     * object cell. Example: a 10×10 map takes 8 + 200 = 208 bytes. recordNum is the 1-based slot,
     * so slot 1 goes to record 14.
     */
    public final boolean saveMapRecord(int recordNum) {
        try {
            byte[] data = new byte[8 + 2 * map.columns() * map.rows()];
            data[0] = (byte) map.tileWidth();
            data[1] = (byte) (map.columns() / 256);
            data[2] = (byte) (map.columns() % 256);
            data[3] = (byte) (map.rows() / 256);
            data[4] = (byte) (map.rows() % 256);
            data[5] = (byte) colorR;
            data[6] = (byte) colorG;
            data[7] = (byte) colorB;
            for (int idx = 0; idx < map.ground.length; idx++) {
                data[8 + idx] = (byte) map.ground[idx];
                data[8 + idx + map.ground.length] = (byte) map.objects[idx];
            }
            recordStore.setRecord(13 + recordNum, data, 0, data.length);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads a record written by saveMapRecord. The size comes from the map object built before the
     * call, not from bytes 1-4. Cells are read back signed, so the empty code -1 survives the
     * round trip.
     */
    public final void loadMapRecord(int index) {
        try {
            byte[] data = recordStore.getRecord(13 + index);
            colorR = toUnsigned(data[5]);
            colorG = toUnsigned(data[6]);
            colorB = toUnsigned(data[7]);
            map.pixelWidth = map.columns() * map.tileWidth();
            map.pixelHeight = map.rows() * map.tileHeight();
            map.groundTypes = 3;
            map.ground = new int[map.columns() * map.rows()];
            map.objects = new int[map.columns() * map.rows()];
            for (int idx = 0; idx < map.ground.length; idx++) {
                map.ground[idx] = data[8 + idx];
                map.objects[idx] = data[8 + idx + map.ground.length];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * index is 1-based: slot 1 writes record 8.
     */
    public final void saveLevelSlot(int index) {
        setRecordString(7 + index, mapName);
    }

    /**
     * Returns the 1-based number of the first free slot, or -1 when all six are taken.
     */
    public final int findEmptySlot() {
        loadSaveNames();
        for (int i = 0; i < saveNames.length; i++) {
            if (saveNames[i].equals("Null")) {
                return i + 1;
            }
        }
        return -1;
    }

    public final void loadSaveNames() {
        for (int idx = 0; idx < saveNames.length; idx++) {
            saveNames[idx] = getRecordString(8 + idx);
        }
    }

    public final boolean saveProgress() {
        try {
            setRecordInt(5, levelIndex);
            // Record 6 holds 1 when saved from play and 2 when saved from the slot list.
            if (returnState == 0) {
                setRecordInt(6, 1);
            } else if (returnState == 1) {
                setRecordInt(6, 2);
            }
            setRecordInt(7, totalScore);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * All three records reading 0 counts as no save; getRecordInt also returns 0 when a record
     * cannot be read.
     */
    public final boolean hasSaved() {
        savedLevel = getRecordInt(5);
        savedState = getRecordInt(6);
        savedScore = getRecordInt(7);
        if (savedLevel == 0 && savedState == 0 && savedScore == 0) {
            return false;
        }
        return true;
    }

    /**
     * Raises the best unlock count (record 20) and the best score (record 21), only ever upwards.
     */
    public final void updateBest(int levelCount, int score) {
        if (bestLevelCount < levelCount) {
            bestLevelCount = (byte) levelCount;
            setRecordInt(20, levelCount);
        }
        if (bestScore < score) {
            bestScore = score;
            setRecordInt(21, score);
        }
    }

    /**
     * Clears only records 20 and 21; resetLevelStats clears the chapter start scores separately.
     */
    public final void resetProgress() {
        setRecordInt(20, 0);
        setRecordInt(21, 0);
    }

    public final int savedLevelCount() {
        return getRecordInt(20);
    }

    public final int savedBestScore() {
        return getRecordInt(21);
    }

    /**
     * Start score for the chapter at index, kept in record index + 35 and replaced only by a
     * higher value.
     */
    public final void updateStatIfHigher(int index, int value) {
        if (getLevelStat(index) < value) {
            setRecordInt(index + 35, value);
        }
    }

    /**
     * Zeroes records 36..40, the stats for chapter indexes 1..5.
     */
    public final void resetLevelStats() {
        for (int idx = 0; idx < 5; idx++) {
            setRecordInt(idx + 36, 0);
        }
    }

    public final int getLevelStat(int index) {
        return getRecordInt(index + 35);
    }

    /**
     * Inserts totalScore above the first entry it beats, shifts the lower entries down by one
     * (dropping the seventh) and writes each moved entry back to its records. Example: 36000
     * against 42000, 40000, 35000, … goes to index 2, and 10000 falls off. Setting idx to 8 ends
     * the loop after one insertion. A score equal to an entry goes below it.
     */
    public final void updateHighScores() {
        loadHighScoreTable();
        for (int idx = 0; idx < 7; idx++) {
            if (totalScore > highScores[idx]) {
                for (int pos = 6; pos > idx; pos--) {
                    highScores[pos] = highScores[pos - 1];
                    highScoreTypes[pos] = highScoreTypes[pos - 1];
                    highScoreNames[pos] = highScoreNames[pos - 1];
                    setRecordInt(pos + 1, highScores[pos]);
                    setRecordInt(pos + 22, highScoreTypes[pos]);
                    setRecordString(pos + 29, highScoreNames[pos]);
                }
                highScores[idx] = totalScore;
                highScoreTypes[idx] = playCount;
                highScoreNames[idx] = playerName;
                setRecordInt(idx + 1, highScores[idx]);
                setRecordInt(idx + 22, highScoreTypes[idx]);
                setRecordString(idx + 29, highScoreNames[idx]);
                idx = 8;
            }
        }
    }

    /**
     * Adds five to the count of shop item index in record 41 + index.
     */
    public final void addLevelStat(int index) {
        setRecordInt(41 + index, getLevelCount(index) + 5);
    }

    public final int getLevelCount(int index) {
        return getRecordInt(41 + index);
    }

    /**
     * Spends one item; returns false without writing anything when none are left.
     */
    public final boolean consumeItem(int index) {
        int count;
        if ((count = getLevelCount(index)) > 0) {
            count--;
            setRecordInt(41 + index, count);
            return true;
        }
        return false;
    }

    /**
     * On first run this creates the store and its 45 records in order. MIDP numbers records from 1
     * in creation order, so each addRecordEmpty creates the id that the next setRecord call uses.
     * Layout: 1-7 scores, 8-13 slot names, 14-19 custom maps, 20 unlock count, 21 best score,
     * 22-28 score icons, 29-35 names, 36-40 chapter scores, 41-43 item counts, 44 tips-off flag,
     * 45 purchase gate.
     */
    public final void initRecordStore() {
        if (!openRecord("superdad")) {
            createRecord("superdad");
            for (int i = 1; i < 8; i++) {
                addRecordEmpty();
                setRecordInt(i, defaultScores[i - 1]);
            }
            for (int i = 8; i < 14; i++) {
                addRecordEmpty();
                setRecordString(i, "Null");
            }
            for (int i = 14; i < 20; i++) {
                addRecordEmpty();
                setRecordInt(i, 0);
            }
            addRecordEmpty();
            setRecordInt(20, 0);
            addRecordEmpty();
            setRecordInt(21, 0);
            // Score icon records start from highScoreTypes' initial values 5, 4, 3, 2, 1, 0, 0.
            for (int i = 22; i < 29; i++) {
                addRecordEmpty();
                setRecordInt(i, highScoreTypes[i - 22]);
            }
            for (int i = 29; i < 36; i++) {
                addRecordEmpty();
                setRecordString(i, "Null");
            }
            for (int i = 36; i < 41; i++) {
                addRecordEmpty();
                setRecordInt(i, 0);
            }
            for (int i = 41; i < 44; i++) {
                addRecordEmpty();
                setRecordInt(i, 0);
            }
            addRecordEmpty();
            setRecordInt(44, 0);
            addRecordEmpty();
            setRecordString(45, "true");
            return;
        }
        // The store already exists, so openRecordStore with create true opens it again.
        createRecord("superdad");
    }

    /**
     * Fills the in-memory table from records 1-7, 22-28 and 29-35.
     */
    public final void loadHighScoreTable() {
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = getRecordInt(i + 1);
            highScoreTypes[i] = getRecordInt(i + 22);
            highScoreNames[i] = getRecordString(i + 29);
        }
    }

    /**
     * Each row's icon is chosen by the chapters finished in that run (0..5); rows are 21 pixels
     * apart from y 140.
     */
    public final void drawHighScores(Graphics g) {
        g.setColor(0);
        g.setFont(font);
        int[] icons = {264, 263, 262, 261, 260, 259};
        for (int i = 0; i < highScores.length; i++) {
            Resource.draw(g, icons[highScoreTypes[i]], 60, 140 + i * 21, 0);
            drawNumber(highScores[i], g, 130, 140 + i * 21, 1, 0);
            g.drawString(highScoreNames[i], 181, 140 + i * 21, 0);
        }
    }

    public final boolean openRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void createRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void closeRecord() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int addRecordEmpty() {
        byte[] data = {0};
        try {
            return recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * writeUTF stores a two-byte length followed by modified UTF-8; getRecordString reads it back
     * with readUTF.
     */
    public final void setRecordString(int recordId, String value) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(output);
            out.writeUTF(value);
            byte[] data = output.toByteArray();
            try {
                recordStore.setRecord(recordId, data, 0, data.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            output.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * writeInt gives four big-endian bytes. setRecord replaces an existing record, so the id must
     * already exist.
     */
    public final void setRecordInt(int recordId, int value) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(output);
            out.writeInt(value);
            out.flush();
            byte[] data = output.toByteArray();
            recordStore.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 on any failure, e.g. a missing record or one shorter than four bytes.
     */
    public final int getRecordInt(int recordId) {
        try {
            byte[] data = recordStore.getRecord(recordId);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            return new DataInputStream(input).readInt();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final String getRecordString(int recordId) {
        try {
            byte[] data = recordStore.getRecord(recordId);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(input);
            String value = in.readUTF();
            input.close();
            in.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Creates the player on first use, remembers the name for updateMusic, and stops the current
     * track before loading the new one.
     */
    public final void playMusic(String name, int volume, int loop) {
        if (musicPlayer == null) {
            musicPlayer = new MusicPlayer();
        }
        musicName = name;
        musicPlayer.stop();
        musicPlayer.load(0, name, loop);
        musicPlayer.play();
    }

    /**
     * Measures first, ignoring newlines, to see whether the text overflows the box. If it does,
     * textScroll counts down each frame; the text stays still until textScroll passes -20, then
     * moves up two pixels per frame, drawn at textScroll + 20. The scroll resets once the last
     * line has moved well above the box. The caller's clip is saved and restored.
     */
    public final void drawWrappedText(Graphics g, String text, int x, int y, int w, int h) {
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        int cx = x;
        int cy = y;
        g.setClip(cx, cy, w, h - 2);
        g.setFont(font);
        char[] chars = text.toCharArray();
        boolean overflow = false;
        int mx = cx;
        int my = cy;
        // measure first to decide whether the text has to scroll
        for (int i = 0; i < chars.length; i++) {
            if (mx + font.charWidth(chars[i]) - x > w) {
                mx = x;
                my += font.getHeight() + 2;
            }
            if (my + font.getHeight() >= y + h) {
                overflow = true;
                break;
            }
            mx += font.charWidth(chars[i]);
        }
        if (overflow) {
            textScroll--;
            if (textScroll < -20) {
                textScroll--;
            }
        } else {
            textScroll = 0;
        }
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                cx = x;
                cy += font.getHeight() + 2;
            } else {
                if (cx + font.charWidth(chars[i]) - x > w) {
                    cx = x;
                    cy += font.getHeight() + 1;
                }
                g.drawChar(chars[i], cx, cy + (textScroll < -20 ? textScroll + 20 : 0), 20);
                cx += font.charWidth(chars[i]);
            }
        }
        if (cy + textScroll < y - 60) {
            textScroll = 0;
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws num from a digit strip chosen by style (cells of 13×17, 8×12 or 11×11); characters
     * outside 0..9, such as a minus sign, are skipped. align 0 draws left to right from x. Any
     * other align puts the last digit at x and works leftwards: 305 in style 1 puts 5 at x, 0 at x
     * - 8 and 3 at x - 16. The result is 13 pixels per character whatever the style.
     */
    public final int drawNumber(int num, Graphics g, int x, int y, int style, int align) {
        char[] digits = String.valueOf(num).toCharArray();
        int offset = 0;
        int digitWidth = 13;
        int digitHeight = 17;
        Image image = null;
        if (style == 0) {
            digitWidth = 13;
            digitHeight = 17;
            image = Resource.get(229).getImage();
        } else if (style == 1) {
            digitWidth = 8;
            digitHeight = 12;
            image = Resource.get(258).getImage();
        } else if (style == 2) {
            digitWidth = 11;
            digitHeight = 11;
            image = Resource.get(152).getImage();
        } else if (style == 3) {
            digitWidth = 11;
            digitHeight = 11;
            image = Resource.get(337).getImage();
        }
        if (align == 0) {
            for (int i = 0; i < digits.length; i++) {
                int digit;
                if ((digit = digits[i] - 48) >= 0 && digit <= 9) {
                    Resource.drawRegion(g, image, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + offset, y, 0);
                    offset += digitWidth;
                }
            }
        } else {
            // right-aligned: draw from the last digit leftwards
            for (int i = digits.length - 1; i >= 0; i--) {
                int digit;
                if ((digit = digits[i] - 48) >= 0 && digit <= 9) {
                    Resource.drawRegion(g, image, digit * digitWidth, 0, digitWidth, digitHeight, 0, x + offset, y, 0);
                    offset -= digitWidth;
                }
            }
        }
        return digits.length * 13;
    }

    /**
     * HUD chapter and stage from levelIndex: index 7 gives chapter 2, stage 3.
     */
    public final void updateChapter() {
        if (loadTarget == 151) {
            chapterNo = 0;
            stageNo = 0;
            return;
        }
        chapterNo = levelIndex / 5 + 1;
        stageNo = levelIndex % 5 + 1;
    }

    /**
     * Mode 1 also drops the start menu background and overlay; startGame uses it to free memory
     * before a level.
     */
    public final void clearFadeFrames(int mode) {
        fadeFrames = null;
        if (mode == 1) {
            menuBackground = null;
            menuOverlay = null;
        }
    }

    /**
     * Loads the menu background once and builds its four fade frames only if the animation has not
     * started. clearFadeFrames drops them once the animation is done.
     */
    public final void loadMenuBackground() {
        if (menuBackground == null) {
            menuBackground = ScreenUtil.loadImage("/bak1.png");
            menuOverlay = ScreenUtil.loadImage("/bak2.png");
            if (fadeFrame == 0) {
                fadeFrames = new Image[4];
                for (int i = 0; i < fadeFrames.length; i++) {
                    // Fade levels 20, 40, 60 and 80 are passed to ScreenUtil.fadeImage, one per
                    // frame image.
                    fadeFrames[i] = ScreenUtil.fadeImage(menuBackground, 20 * (i + 1));
                }
            }
        }
    }

    /**
     * Loads menu and screen images up front; on a failure the error is printed and the rest of the
     * list is skipped.
     */
    public final void preloadImages() {
        try {
            loadMenuBackground();
            Resource.load(79);
            Resource.load(104);
            Resource.load(103);
            Resource.load(92);
            for (int i = 0; i < pauseMenuItems.length; i++) {
                Resource.load(pauseMenuItems[i]);
            }
            for (int i = 0; i < pauseMenuAlt.length; i++) {
                Resource.load(pauseMenuAlt[i]);
            }
            for (int i = 0; i < chapterItems.length; i++) {
                Resource.load(chapterItems[i]);
            }
            for (int i = 0; i < chapterAltItems.length; i++) {
                Resource.load(chapterAltItems[i]);
            }
            for (int i = 0; i < retryMenuItems.length; i++) {
                Resource.load(retryMenuItems[i]);
            }
            for (int i = 0; i < startMenuItems.length; i++) {
                Resource.load(startMenuItems[i]);
            }
            Resource.load(89);
            Resource.load(imgNavLeft);
            Resource.load(imgNavRight);
            Resource.load(tileIds[3]);
            Resource.load(143);
            Resource.load(87);
            Resource.load(96);
            Resource.load(95);
            Resource.load(86);
            Resource.load(87);
            for (int i = 0; i < shopItemIds.length; i++) {
                Resource.load(shopItemIds[i]);
            }
            Resource.load(9);
            Resource.load(88);
            Resource.load(86);
            Resource.load(87);
            Resource.load(85);
            Resource.load(84);
            Resource.load(89);
            Resource.load(150);
            Resource.load(imgNavLeft);
            Resource.load(imgNavRight);
            Resource.load(75);
            Resource.load(76);
            Resource.load(77);
            Resource.load(97);
            Resource.load(128);
            Resource.load(127);
            Resource.load(86);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Stores purchase progress for one item in the ChargeStore, one record per item from index 2.
     * Record layout: short item, boolean free-message flag, then (only when the flag is set) byte
     * free-used plus UTF number and content, then byte sent, byte quota, int price and three UTF
     * strings. A matching record is rewritten with the current smsFreeUsed and smsSent; otherwise
     * a new record goes at the first index where read returns null.
     */
    public final void saveGame(String recordId, int value) {
        if (!saveFile.open(recordId)) {
            saveFile.create(recordId);
        }
        int index = 2;
        // The scan starts at index 2 and stops at the first index for which read returns null.
        for (byte[] data = saveFile.read(2); data != null; data = saveFile.read(index)) {
            if (data != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(input);
                try {
                    // Only the item code is compared; the rest of the record is copied field by
                    // field, with free-used and sent replaced.
                    if (in.readShort() == value) {
                        boolean hasFree = in.readBoolean();
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(output)).writeShort(value);
                        out.writeBoolean(hasFree);
                        if (hasFree) {
                            in.readByte();
                            out.writeByte(smsFreeUsed);
                            out.writeUTF(in.readUTF());
                            out.writeUTF(in.readUTF());
                        }
                        in.readByte();
                        out.writeByte(smsSent);
                        out.writeByte(in.readByte());
                        out.writeInt(in.readInt());
                        out.writeUTF(in.readUTF());
                        out.writeUTF(in.readUTF());
                        out.writeUTF(in.readUTF());
                        saveFile.write(index, output.toByteArray());
                        try {
                            in.close();
                            out.close();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        // No record exists for this item, so a new one is written at the first free index the scan
        // reached.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(output);
        try {
            out.writeShort(value);
            if (smsEnabled) {
                out.writeBoolean(true);
                out.writeByte(smsFreeUsed);
                out.writeUTF(smsNumber);
                out.writeUTF(smsContent);
            } else {
                out.writeBoolean(false);
            }
            out.writeByte(smsSent);
            out.writeByte(smsQuota);
            out.writeInt(smsPrice);
            out.writeUTF(smsTitle);
            out.writeUTF(smsBody);
            out.writeUTF(smsNote);
            saveFile.write(index, output.toByteArray());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveFile.close();
    }

    /**
     * Reads the record for an item back into the static sms fields and returns whether one was
     * found; when it was, buildPurchaseText skips asking ChargeClient.
     */
    public final boolean loadGame(String recordId, int value) {
        boolean found = false;
        if (!saveFile.open(recordId)) {
            saveFile.create(recordId);
        }
        int index = 2;
        for (byte[] data = saveFile.read(2); data != null; data = saveFile.read(index)) {
            if (data != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(input);
                try {
                    if (in.readShort() == value) {
                        smsEnabled = in.readBoolean();
                        if (smsEnabled) {
                            smsFreeUsed = in.readByte();
                            smsNumber = in.readUTF();
                            smsContent = in.readUTF();
                        }
                        smsSent = in.readByte();
                        smsQuota = in.readByte();
                        smsPrice = in.readInt();
                        smsTitle = in.readUTF();
                        smsBody = in.readUTF();
                        smsNote = in.readUTF();
                        found = true;
                        try {
                            in.close();
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            index++;
        }
        saveFile.close();
        return found;
    }

    /**
     * Removes an item's record by copying each later record one index down and deleting the last
     * one, so the indexes stay contiguous for scans that stop at the first null.
     */
    public final void deleteGame(String recordId, int value) {
        if (!saveFile.open(recordId)) {
            saveFile.create(recordId);
        }
        int index = 2;
        for (byte[] data = saveFile.read(2); data != null; data = saveFile.read(index)) {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(input);
            try {
                if (in.readShort() == value) {
                    // shift the following records down over the removed one
                    int next = index + 1;
                    for (byte[] following = saveFile.read(next); following != null; following = saveFile.read(next)) {
                        saveFile.write(next - 1, following);
                        next++;
                    }
                    // The last index, now a duplicate, is deleted.
                    saveFile.delete(next - 1);
                    try {
                        in.close();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            index++;
        }
        saveFile.close();
    }

    /**
     * Without saved progress for the item, this asks ChargeClient for the charge details using the
     * item's two-digit code and the price, and resets the counters. The text then interleaves
     * fixed phrases with the price, the free-message marker, smsQuota, smsPrice, the sent count
     * and the remaining count. Example with a free message, quota 2, the free one sent and no paid
     * ones: sent 1, remaining 2 + 1 - 1 - 0 = 2.
     */
    public final String buildPurchaseText(String name, short item, int price) {
        StringBuffer buffer = new StringBuffer();
        if (!loadGame(storeId, item)) {
            String code = null;
            switch (item) {
                case 0:
                    code = "00";
                    break;
                case 1:
                    code = "01";
                    break;
                case 2:
                    code = "02";
                    break;
                case 3:
                    code = "03";
                    break;
                default:
                    break;
            }
            String gameCode = "581";
            String channel = "002";
            ChargeInfo info;
            // smsEnabled is true only when the answer carries a free number.
            smsEnabled = (info = ChargeClient.request(gameCode, channel, code, "210", String.valueOf(price))).freeNumber != null;
            smsNumber = info.freeNumber;
            smsFreeUsed = 0;
            smsContent = info.freeContent;
            smsSent = 0;
            smsPrice = info.price;
            smsQuota = (byte) info.count;
            smsTitle = info.number;
            smsBody = info.content;
            smsNote = info.note;
        }
        buffer.append("购买");
        buffer.append(name);
        buffer.append("，您需要花费");
        buffer.append(price);
        buffer.append("元，需发送");
        if (smsEnabled) {
            buffer.append("1");
            buffer.append("条免费短信和");
        }
        buffer.append(smsQuota);
        buffer.append("条收费短信，");
        buffer.append(smsPrice);
        buffer.append("元/条，合计");
        buffer.append(price);
        buffer.append("元(不含通信费)，");
        buffer.append("\u5ba2\u670d\u7535\u8bdd\uff1a010-5550100\n");
        buffer.append(smsNote + "\n");
        buffer.append("您已经发送");
        // The sent count includes the free message only when one is offered.
        buffer.append((smsEnabled ? smsFreeUsed : (byte) 0) + smsSent);
        buffer.append("条短信");
        if (smsEnabled) {
            buffer.append("，第一条免费短信是用来接收免费游戏信息。");
            buffer.append("还需发送");
            buffer.append(smsQuota + 1 - smsFreeUsed - smsSent);
            buffer.append("条短信\n");
        } else {
            buffer.append("。");
            buffer.append("还需发送");
            buffer.append(smsQuota - smsSent);
            buffer.append("条短信\n");
        }
        return buffer.toString();
    }
}
