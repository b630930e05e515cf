import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game. It creates the GameCanvas once, makes it current and starts its
 * loop; destroyApp stops the loop and ends the MIDlet.
 */
public final class SYN_SSSI extends MIDlet {

    public static SYN_SSSI midlet;
    public static GameCanvas canvas;
    public static Display device;

    protected void startApp() {
        if (canvas == null) {
            midlet = this;
            device = Display.getDisplay(this);
            canvas = new GameCanvas();
            device.setCurrent(canvas);
            canvas.startThread();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stopThread();
        notifyDestroyed();
    }
}
