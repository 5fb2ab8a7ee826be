import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map read from /map/id.txt: its columns and rows, then one character per cell. '.' is
 * floor, '1' to '3' the wall types, and each letter of LETTERS an object of the type at the same
 * place in TYPES ('Z' is a sleeping dog).
 */
public class GameMap {
    public static final String LETTERS = "PECNOLADXKQMGZ";
    public static final int[] TYPES = {28, 45, 46, 48, 47, 51, 49, 50, 52, 53, 54, 55, 56, 56};
    // the map texts read so far, by id; null is empty
    public static Hashtable cache;
    public int[] objects;
    public int[] ground;
    public int x;
    public int y;
    public int firstCol;
    public int firstRow;
    public int viewWidth;
    public int viewHeight;
    public MapLayout layout;
    public int groundTypes;
    public Image[] groundImages;
    public int pixelWidth;
    public int pixelHeight;
    public int tileWidth = 36;
    public int tileHeight = 36;
    public int cols;
    public int rows;

    public GameMap(int id) {
        this(0, 0, id);
    }

    public GameMap(int x, int y, int id) {
        this.x = x;
        this.y = y;
        char[] text = read(id).toCharArray();
        int i = 0;
        // Header: columns up to a space, then rows up to the first non-digit. "12 9" gives 12 x 9
        // cells, 432 x 324 px.
        while (text[i] != ' ') {
            cols = cols * 10 + text[i++] - '0';
        }
        i++;
        while (text[i] >= '0' && text[i] <= '9') {
            rows = rows * 10 + text[i++] - '0';
        }
        pixelWidth = cols * tileWidth;
        pixelHeight = rows * tileHeight;
        objects = new int[cols * rows];
        ground = new int[cols * rows];
        fill(objects, -1);
        int count = 0;
        // i carries on from the header. Characters that are not floor, wall or a letter, line
        // breaks included, are skipped and take no cell.
        for (int cell = 0; cell < ground.length; i++) {
            char c = text[i];
            if (c == '.') {
                cell++;
            } else if (c >= '1' && c <= '3') {
                ground[cell++] = c - '0';
            } else if (LETTERS.indexOf(c) >= 0) {
                // For now objects holds the letter's index into LETTERS; the pass below turns it
                // into the type.
                objects[cell++] = LETTERS.indexOf(c);
                count++;
            }
        }
        layout = new MapLayout();
        layout.grid = this;
        layout.ids = new short[count];
        layout.xs = new short[count];
        layout.ys = new short[count];
        layout.transforms = new byte[count];
        layout.actions = new byte[count];
        int k = 0;
        for (int cell = 0; cell < objects.length; cell++) {
            if (objects[cell] >= 0) {
                int letter = objects[cell];
                // From here objects holds types, with -1 for no object. 'G' and 'Z' are both type
                // 56, and only 'Z' starts on action 1.
                objects[cell] = TYPES[letter];
                layout.ids[k] = (short) TYPES[letter];
                // Cell 23 of a 10-column map is column 3, row 2, so its top-left is at 108, 72.
                layout.xs[k] = (short) (cell % cols * tileWidth);
                layout.ys[k] = (short) (cell / cols * tileHeight);
                layout.actions[k] = (byte) (LETTERS.charAt(letter) == 'Z' ? 1 : 0);
                k++;
            }
        }
        // Three wall types, matching '1' to '3' above.
        setup(3);
        update();
    }

    public static final String read(int id) {
        if (cache == null) {
            cache = new Hashtable();
        }
        // Only the text is cached. Each GameMap parses it into new arrays, so edits to one map's
        // arrays never reach the next GameMap of that id.
        Integer key = new Integer(id);
        String text = (String) cache.get(key);
        if (text != null) {
            return text;
        }
        try {
            InputStream in = GameMap.class.getResourceAsStream("/map/" + id + ".txt");
            StringBuffer buffer = new StringBuffer();
            // Each byte becomes one char, so the file is read as single-byte text.
            for (int c = in.read(); c != -1; c = in.read()) {
                buffer.append((char) c);
            }
            in.close();
            text = buffer.toString();
        } catch (Exception e) {
            // A missing file gives a null stream, and the failure on it ends up here.
            throw new RuntimeException("map " + id);
        }
        cache.put(key, text);
        return text;
    }

    /**
     * Sets the number of wall types and loads their images; ground i + 1 is groundImages[i].
     */
    public final void setup(int types) {
        groundTypes = types;
        groundImages = new Image[types];
        for (int i = 0; i < types; i++) {
            groundImages[i] = ScreenUtil.loadImage("/img/wall" + (i + 1) + ".png");
        }
    }

    public final void fill(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    /**
     * Keeps the window of tiles drawn (the screen and one tile more) in step with the camera.
     */
    public final void update() {
        // A camera left of or above the map starts the window at column or row 0.
        firstCol = x < 0 ? 0 : x / tileWidth;
        firstRow = y < 0 ? 0 : y / tileHeight;
        // Tiles to cover the screen, rounded up, plus one for part-tiles at the edges. A 240 px
        // width gives (7 + 1) x 36 = 288 px; a 320 px height gives 10 x 36 = 360 px.
        viewWidth = ((ScreenUtil.width + tileWidth - 1) / tileWidth + 1) * tileWidth;
        viewHeight = ((ScreenUtil.height + tileHeight - 1) / tileHeight + 1) * tileHeight;
    }

    /**
     * Draws the ground of the window: floor in the map colour, walls their image.
     */
    public final void paint(Graphics g) {
        update();
        // Clamped to the map; 288 / 36 gives 8 columns from firstCol.
        int lastCol = Math.min(cols, firstCol + viewWidth / tileWidth);
        int lastRow = Math.min(rows, firstRow + viewHeight / tileHeight);
        g.setColor(GameCanvas.colorR, GameCanvas.colorG, GameCanvas.colorB);
        for (int row = firstRow; row < lastRow; row++) {
            for (int col = firstCol; col < lastCol; col++) {
                int type = ground[row * cols + col];
                if (type == 0) {
                    g.fillRect(col * tileWidth - x, row * tileHeight - y, tileWidth, tileHeight);
                } else {
                    // 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(groundImages[type - 1], col * tileWidth - x, row * tileHeight - y, 20);
                }
            }
        }
    }

    /**
     * The tile under a sprite, from its screen position and the camera. A sprite sits at its
     * tile's centre (the player 2 px right of it), so one 9 px step left or up already gives the
     * tile being entered, while a walk right or down gives the tile being left until its last step.
     */
    public final int tileOf(Actor actor) {
        // Column 2's centre is map x 90, and 90 - 12 = 78 is column 2. One step left gives 69,
        // which is column 1. Three steps right give 105, still column 2. The fourth gives 114,
        // column 3.
        int col = (actor.x + x - 12) / tileWidth;
        int row = (actor.y + y - 12) / tileHeight;
        return row * cols + col;
    }

    public final int columns() {
        return cols;
    }

    public final int rows() {
        return rows;
    }

    public final int tileWidth() {
        return tileWidth;
    }

    public final int tileHeight() {
        return tileHeight;
    }

    public final int width() {
        return pixelWidth;
    }

    public final int height() {
        return pixelHeight;
    }
}
