import javax.microedition.lcdui.Display;

/**
 * The engine that Sib hands its lifecycle to: it creates the one GameCanvas, shows it, runs its
 * frame loop on a thread of its own, and passes pause, resume and destroy on to the canvas.
 */
public class Engine {

    GameCanvas canvas;

    // startApp: at launch and on every resume
    public void start() {
        if (canvas == null) {
            canvas = new GameCanvas(Sib.instance);
            Display.getDisplay(Sib.instance).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            // The canvas is still the current screen: only its loop resumes.
            canvas.showNotify();
        }
    }

    // pauseApp
    public void pause() {
        canvas.hideNotify();
    }

    // destroyApp
    public void destroy() {
        canvas.shutdown();
    }
}
