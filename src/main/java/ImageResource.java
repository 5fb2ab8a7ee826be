/*
 * Holds one image as a Resource, so Resource.load can cache it by id and draw it at a point with a
 * Graphics anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Resource that holds one image.
 */
public class ImageResource extends Resource {
    public Image image;

    public ImageResource(Image image) {
        this.image = image;
    }

    public final Image getImage() {
        return image;
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    /**
     * The anchor takes Graphics constants, as HCENTER | VCENTER.
     */
    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
