import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame sheet: one row per action, frameCounts[action] frames of frameWidth x frameHeight in
 * each. Drawn by id it shows its first frame.
 */
public class Animation extends Resource {
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int[] frameCounts;

    /**
     * table is frameWidth, frameHeight, then one frame count per action. {24, 32, 4, 2} gives two
     * actions, of 4 and 2 frames, each 24 x 32.
     */
    public Animation(Image image, int[] table) {
        this.image = image;
        frameWidth = table[0];
        frameHeight = table[1];
        frameCounts = new int[table.length - 2];
        for (int i = 0; i < frameCounts.length; i++) {
            frameCounts[i] = table[i + 2];
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        drawFrame(g, 0, 0, x, y, 0, anchor);
    }

    public final void drawFrame(Graphics g, int action, int frame, int x, int y, int transform, int anchor) {
        // Frame f of action a is the cell at column f, row a of the sheet; transform applies to
        // that cell only.
        g.drawRegion(image, frame * frameWidth, action * frameHeight, frameWidth, frameHeight, transform, x, y,
                anchor);
    }
}
