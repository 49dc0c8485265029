import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The phone screen. Runs the loop (update, repaint, pending actions), sends keys to the current
 * Screen and reads the game's text resources. pendingAction: 0 new game, 10 load slot
 * GameScreen.archiveSlot, 1 go to pendingState, -1 nothing.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static boolean hasLinkItem = false;
    static String linkUrl = "";
    static String storePrefix = "rpg";
    MIDlet midlet;
    int pendingAction = -1;
    int pendingState;
    volatile boolean running = true;
    Screen screen;
    /** The message or the pay dialog was open when the last key went down. */
    private boolean keyForOverlay;

    public GameCanvas() {
        setFullScreenMode(true);
        GameScreen.display = this;
        GameScreen.loadImages();
        GameDataLoader.loadExitUrls(this);
        this.screen = MainMenu.getInstance(this);
    }

    public void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            long left = 60 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: the screen's update, then the pending action, if any.
     */
    synchronized final void step() {
        this.screen.update();
        int action = this.pendingAction;
        this.pendingAction = -1;
        switch (action) {
            case 0:
            case 10:
                GameScreen game = new GameScreen(this);
                this.screen.release();
                this.screen = game;
                if (action == 0) {
                    game.newGame();
                } else {
                    game.loadGame(GameScreen.archiveSlot);
                }
                break;
            case 1:
                GameScreen.state = this.pendingState;
                if (this.pendingState == 21) {
                    this.screen.release();
                    this.screen = MainMenu.getInstance(this);
                    MainMenu.getInstance(this).reset();
                }
                break;
            default:
                break;
        }
    }

    protected synchronized void paint(Graphics g) {
        this.screen.paint(g);
        if (AlertDialog.current != null) {
            AlertDialog.current.paint(g);
        }
        if (GameScreen.activeMessage != null) {
            GameScreen.drawMessage(g);
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        this.keyForOverlay = GameScreen.activeMessage != null || AlertDialog.current != null;
        if (!this.keyForOverlay) {
            this.screen.onKeyPressed(keyCode);
        }
    }

    /**
     * The message and the pay dialog take a key on its release, but only a key pressed while they
     * were open: the release of the key that opened one does not answer it.
     */
    protected synchronized void keyReleased(int keyCode) {
        if (!this.keyForOverlay && (GameScreen.activeMessage != null || AlertDialog.current != null)) {
            return;
        }
        if (GameScreen.activeMessage != null) {
            GameScreen.messageKey(keyCode);
            return;
        }
        if (AlertDialog.current != null) {
            AlertDialog.current.keyReleased(keyCode);
            return;
        }
        this.screen.onKeyReleased(keyCode);
    }

    protected void hideNotify() {
        this.screen.onPause();
    }

    /**
     * The whole resource as UTF-8 text, line ends kept; "" when it is missing.
     */
    final String readText(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return "";
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * A text page by name: "help" is /help, "/tt" is /tt.
     */
    final String loadText(String name) {
        return readText(name.startsWith("/") ? name : "/" + name);
    }

    /**
     * The effect template of a skill's script key, from /effect/key.txt; null when there is none.
     */
    final String getTemplate(String key) {
        String text = readText("/effect/" + key + ".txt");
        return text.equals("") ? null : text;
    }

    final void exit() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }
}
