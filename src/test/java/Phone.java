import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode and presses its keys as a
 * player does.
 */
public class Phone {
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;
    static GameCanvas game;

    public static GameCanvas start() {
        if (game == null) {
            // Record stores live in memory, so each JVM starts with none. Loading the MIDlet with
            // the system class loader lets the test read its fields directly.
            Headless.main(new String[] {"--rms", "memory", "-d", "device/device.xml", "--appclassloader", "system",
                    "MainMidlet"});
            MainMidlet midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
            game = midlet.canvas;
        }
        return game;
    }

    public static MainMidlet midlet() {
        return (MainMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits up to 10 s of the game's ticks for a condition. */
    public static boolean until(Condition condition) {
        // Wall time, not ticks: 10 s, polled every 5 ms. A timeout or an interrupt returns false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Waits for n more ticks of the game loop. */
    public static void ticks(int n) {
        // Counted from now. A false from until is ignored, so a stopped loop makes this wait the
        // full 10 s.
        final long target = game.frameCount + n;
        until(new Condition() {
            public boolean holds() {
                return game.frameCount >= target;
            }
        });
    }

    public static int code(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    /** Presses and releases a key (a soft key code, or a Canvas game action), a tick apart. */
    public static void press(int key) {
        // Soft key codes are negative and used as they are; game actions are mapped to the
        // device's key code.
        int code = key < 0 ? key : code(key);
        game.keyPressed(code);
        // Held for 2 ticks so that at least one whole tick sees it down.
        ticks(2);
        game.keyReleased(code);
        ticks(1);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static int objectCount() {
        int count = 0;
        // No map counts 0.
        for (int i = 0; game.map != null && i < game.map.objects.length; i++) {
            count += game.map.objects[i] >= 0 ? 1 : 0;
        }
        return count;
    }

    /**
     * Holds a direction (a game action) until the game acts on it (a walk starts, or a key, door
     * or bottle is taken), lets it go and waits for the walk to end.
     */
    public static void walk(int action) {
        int code = code(action);
        final int objects = objectCount();
        final long frame = game.frameCount;
        game.keyPressed(code);
        until(new Condition() {
            public boolean holds() {
                // Also gives up after 3 ticks, so a step into a wall does not wait 10 s.
                return game.player == null || game.player.moveDir != 0 || game.state != 0
                        || objectCount() != objects || game.frameCount > frame + 3;
            }
        });
        game.keyReleased(code);
        until(new Condition() {
            public boolean holds() {
                // moveDir back at 0 means the walk has ended.
                return game.player == null || game.player.moveDir == 0 || game.state != 0;
            }
        });
        ticks(1);
    }

    /** Plays moves as play() does, through the running loop and its keys. */
    public static void walk(String moves) {
        moves(moves, false);
    }

    /** Starts level index (0 to 29) the way continuing does, and waits for play. */
    public static void level(int index) {
        game.state = 12;
        game.levelIndex = index;
        game.startLoad(9);
        reaches(0);
    }

    public static String solution(int index) {
        try {
            java.io.BufferedReader in = new java.io.BufferedReader(
                    new java.io.InputStreamReader(Phone.class.getResourceAsStream("/solutions.txt")));
            // index counts from 0; past the last line this returns null.
            for (int i = 0; i < index; i++) {
                in.readLine();
            }
            return in.readLine();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the game shows state, and some ticks more: the tick that set it has ended and a menu takes keys. */
    public static boolean reaches(final int state) {
        boolean reached = until(new Condition() {
            public boolean holds() {
                return game.state == state;
            }
        });
        ticks(8);
        // Checked again after the wait, so a state that moves on within those 8 ticks counts as
        // not reached.
        return reached && game.state == state;
    }

    /** Moves a menu's cursor down to entry and chooses it with the left soft key. */
    public static void choose(int entry) {
        // entry must be in menuItems, since the cursor only ever moves down.
        while (game.menuItems[game.menuCursor] != entry) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    /** Starts the game and answers the music question with yes; returns on the start menu. */
    public static GameCanvas toStartMenu() {
        // Only the first call starts the game and answers; later calls return it wherever it is.
        if (game == null) {
            start();
            reaches(13);
            press(LEFT_SOFT);
            reaches(12);
        }
        return game;
    }

    /** Stops the game loop, so that a test can run the game's ticks itself. */
    public static void hold() {
        game.paused = true;
        long frame;
        // Waits until a 100 ms sleep passes with no new tick, so the tick running when paused was
        // set has finished.
        do {
            frame = game.frameCount;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        } while (frame != game.frameCount);
    }

    static Graphics screen;

    /** One tick as the loop runs it in play: update, then draw. */
    public static void tick() {
        if (screen == null) {
            // An off-screen 240 x 320 image; nothing checks what is drawn on it.
            screen = Image.createImage(240, 320).getGraphics();
        }
        // Counted here, since ticks() and reaches() read frameCount.
        game.frameCount++;
        // Only these states update the game; in any other state the map is only drawn.
        if (game.state == 0 || game.state == 14 || game.state == 15 || game.state == 17) {
            game.updateGame();
        }
        if (game.map != null) {
            game.drawGame(screen);
        }
    }

    /** Ticks until a condition holds, at most n ticks. */
    public static void tickUntil(Condition condition, int n) {
        for (int i = 0; i < n && !condition.holds(); i++) {
            tick();
        }
    }

    public static void tick(int n) {
        if (screen == null) {
            screen = Image.createImage(240, 320).getGraphics();
        }
        for (int i = 0; i < n; i++) {
            tick();
        }
    }

    /** With the loop held: one step in direction (a game action), run until the walk ends. */
    public static void step(int direction) {
        // lastKey stands for a key held during one tick.
        game.lastKey = direction;
        tick();
        game.lastKey = 0;
        while (game.player != null && game.player.moveDir > 0 && game.state == 0) {
            tick();
        }
    }

    /** With the loop held: plays moves (U, D, L, R; W waits 20 ticks), closing tips with fire. */
    public static void play(String moves) {
        // tick(0) only makes the screen so that drawGame has one.
        tick(0);
        game.drawGame(screen);
        moves(moves, true);
    }

    static void moves(String moves, boolean held) {
        // Stops early once the state leaves 0.
        for (int i = 0; i < moves.length() && game.state == 0; i++) {
            char move = moves.charAt(i);
            if (move == 'W') {
                if (held) {
                    tick(20);
                } else {
                    ticks(20);
                }
            } else if (held) {
                // The index in ".UL..RD" is the Canvas game action: U 1, L 2, R 5, D 6.
                step(".UL..RD".indexOf(move));
            } else {
                walk(".UL..RD".indexOf(move));
            }
            // Fire until no tip is shown; with the loop held it goes in as keyAction for the next
            // tick.
            while (game.tipText != null && game.state == 0) {
                if (held) {
                    game.keyAction = FIRE;
                    tick();
                } else {
                    press(FIRE);
                }
            }
        }
    }

    public interface Condition {
        boolean holds();
    }

    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
