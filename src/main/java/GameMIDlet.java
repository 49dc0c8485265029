import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas, hands itself in and makes the canvas current.
 */
public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            // The title's link item is offered when the application descriptor names a link.
            GameCanvas.linkUrl = getAppProperty("Link-URL");
            GameCanvas.hasLinkItem = GameCanvas.linkUrl != null;
            this.canvas = new GameCanvas();
            this.canvas.midlet = this;
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.canvas.running = false;
    }
}
