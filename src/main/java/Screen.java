import javax.microedition.lcdui.Graphics;

/**
 * What the canvas drives each frame: the title (MainMenu) or the game (GameScreen).
 */
public interface Screen {
    void paint(Graphics g);

    void update();

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void onPause();

    void release();
}
