import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the map: an animation, a position (its centre on screen) and a transform. The other
 * fields are state that GameCanvas sets and reads.
 */
public class Actor {
    public Animation animation;
    public int x;
    public int y;
    public int transform;
    public int tile;
    public int status;
    public int action;
    public int frame;
    public int moveDir;
    public boolean placed;
    public boolean removing;
    public boolean animating;
    public boolean visible = true;
    public long startTime;
    public long duration;
    // plays of the current action still to come after this one; -1 repeats forever
    public int loops;
    public int mode;
    public int blinkTick;

    public Actor() {
    }

    public Actor(Animation animation, int x, int y) {
        this(animation, x, y, 0);
    }

    public Actor(Animation animation, int x, int y, int transform) {
        this.animation = animation;
        this.x = x;
        this.y = y;
        this.transform = transform;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts action at frame 0. It repeats forever with loops -1, otherwise it plays loops + 1
     * times and stops on its last frame.
     */
    public final void playAction(int action, int loops) {
        this.action = action;
        this.loops = loops;
        frame = 0;
        animating = true;
    }

    /**
     * Shows one frame and holds it.
     */
    public final void setFrame(int action, int frame) {
        this.action = action;
        this.frame = frame;
        animating = false;
    }

    public final int frames() {
        return animation.frameCounts[action];
    }

    public final void update() {
        if (!animating) {
            return;
        }
        // On the last frame a finite run spends one play and restarts, and loops 0 ends it holding
        // that frame. So loops 2 on a 4-frame action shows 3 plays (12 frames) and stops on frame
        // 3.
        if (frame < frames() - 1) {
            frame++;
        } else if (loops == 0) {
            animating = false;
        } else {
            if (loops > 0) {
                loops--;
            }
            frame = 0;
        }
    }

    /**
     * Switches to animation id, keeping the position, and shows action's frame.
     */
    public final void reload(int action, int frame, int id) {
        animation = Resource.getAnimation(id);
        setFrame(action, frame);
    }

    /**
     * Mode 1 blinks the sprite, mode 0 shows it steadily.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void paint(Graphics g, int layer) {
        if (!visible || animation == null) {
            return;
        }
        // blinkTick only counts while mode is 1, once per paint. The sprite is hidden while the
        // count before the increment is 3 to 5, 9 to 11 and so on: three paints shown, three
        // hidden.
        if (mode == 1 && blinkTick++ / 3 % 2 == 1) {
            return;
        }
        animation.drawFrame(g, action, frame, x, y, transform, Graphics.HCENTER | Graphics.VCENTER);
    }
}
