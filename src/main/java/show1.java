import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class show1 extends MIDlet {

    static show1 midlet;
    private MemoryCardCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause; the canvas made on the first call keeps running, so
        // nothing is rebuilt.
        if (canvas != null) {
            return;
        }
        midlet = this;
        // The emulator calls showNotify() before it records the canvas as current, and the
        // canvas repaints from there: a screen must already be current.
        Display.getDisplay(this).setCurrent(new Form(""));
        canvas = new MemoryCardCanvas();
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static void quit() {
        // Valid only once startApp has set midlet.
        midlet.notifyDestroyed();
    }
}
