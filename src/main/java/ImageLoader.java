import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the class path.
 */
public final class ImageLoader {

    /**
     * Returns the image at path; a missing or unreadable image throws a RuntimeException that
     * names the path.
     */
    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException("cannot load image " + path);
        }
    }
}
