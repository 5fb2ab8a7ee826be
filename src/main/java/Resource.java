import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A numbered image from the jar (/img/id.png). Ids listed in /anim.txt are animations: their
 * image is a frame sheet with one row per action.
 */
public class Resource {
    public int id;
    public int size;
    public static Hashtable frameTables;

    public void draw(Graphics g, int x, int y, int anchor) {
    }

    /**
     * Loads id once and keeps it in ResourceCache until it is released.
     */
    public static final Resource load(int id) {
        Integer key = new Integer(id);
        // An id is loaded again only after ResourceCache has released it or been cleared.
        Resource resource = (Resource) ResourceCache.cache.get(key);
        if (resource != null) {
            return resource;
        }
        Image image = ScreenUtil.loadImage("/img/" + id + ".png");
        int[] table = (int[]) frameTables().get(key);
        // Ids without a line in /anim.txt become plain images.
        if (table == null) {
            resource = new ImageResource(image);
        } else {
            resource = new Animation(image, table);
        }
        resource.id = id;
        // 16-bit pixels, as the display has
        resource.size = image.getWidth() * image.getHeight() * 2;
        // put may empty the cache first, leaving this resource as its only entry.
        ResourceCache.put(key, resource);
        return resource;
    }

    public static final ImageResource get(int id) {
        // Throws ClassCastException for an id listed in /anim.txt; getAnimation throws it for one
        // that is not.
        return (ImageResource) load(id);
    }

    public static final Animation getAnimation(int id) {
        return (Animation) load(id);
    }

    /**
     * Draws id at x, y; a negative id draws nothing.
     */
    public static final void draw(Graphics g, int id, int x, int y, int anchor) {
        if (id < 0) {
            return;
        }
        load(id).draw(g, x, y, anchor);
    }

    public static final void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x,
            int y, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    /**
     * Reads /anim.txt once: a line per animation, "id frameWidth frameHeight" and then the frame
     * count of each action.
     */
    public static final Hashtable frameTables() {
        if (frameTables != null) {
            return frameTables;
        }
        frameTables = new Hashtable();
        try {
            InputStream in = Resource.class.getResourceAsStream("/anim.txt");
            Vector line = new Vector();
            int number = -1;
            int c;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    // -1 means no digit read yet, so a 0 in the text still starts a number.
                    number = (number < 0 ? 0 : number * 10) + c - '0';
                    continue;
                }
                // Any non-digit ends a number, so spaces, tabs and '\r' all separate.
                if (number >= 0) {
                    line.addElement(new Integer(number));
                    number = -1;
                }
                // A line ends at '\n' or at the end of the file, so the last line needs no
                // newline; blank lines add nothing.
                if ((c == '\n' || c == -1) && line.size() > 0) {
                    int[] table = new int[line.size() - 1];
                    for (int i = 0; i < table.length; i++) {
                        table[i] = ((Integer) line.elementAt(i + 1)).intValue();
                    }
                    // The first number is the key. The line "7 24 32 4 2" maps 7 to {24, 32, 4,
                    // 2}.
                    frameTables.put(line.elementAt(0), table);
                    line.removeAllElements();
                }
            } while (c != -1);
            in.close();
        } catch (Exception e) {
            // A failed read keeps the lines read so far. frameTables is already set, so the file
            // is never read again.
            e.printStackTrace();
        }
        return frameTables;
    }
}
