import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas runs everything, this only hands the MIDlet's life cycle on to it.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
            canvas.start();
        } else {
            canvas.resume();
        }
    }

    protected void pauseApp() {
        GameCanvas.suspendGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopLoop();
    }
}
