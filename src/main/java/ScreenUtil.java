import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ScreenUtil {
    /**
     * GameMap sizes its window of tiles from these.
     */
    public static short width;
    public static short height;

    /**
     * Reads an image file from the jar; a missing one is an error.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    /**
     * Returns a copy of image at percent of its opacity.
     */
    public static final Image fadeImage(Image image, int percent) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Only alpha changes: at 40 percent, 255 becomes 255 * 40 / 100 = 102.
            int alpha = (rgb[i] >>> 24) * percent / 100;
            rgb[i] = alpha << 24 | rgb[i] & 0xffffff;
        }
        // true keeps the per-pixel alpha just computed.
        return Image.createRGBImage(rgb, w, h, true);
    }
}
