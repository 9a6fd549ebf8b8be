import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Application entry point; hands the MIDlet lifecycle calls on to the engine.
 */
public class Sib extends MIDlet {

    static Sib instance;
    static Engine engine;
    static long seed = 1234;

    public Sib() {
        instance = this;
        engine = new Engine();
    }

    public void startApp() {
        // Runs again on every resume after a pause, not only at launch.
        engine.start();
    }

    public void pauseApp() {
        engine.pause();
    }

    public void destroyApp(boolean unconditional) {
        engine.destroy();
        Display.getDisplay(this).setCurrent(null);
        // Must come last; the platform then treats the MIDlet as destroyed.
        notifyDestroyed();
    }
}
