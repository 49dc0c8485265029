import javax.microedition.lcdui.Image;

/**
 * Test helper: starts the real MIDlet once in MicroEmulator's headless device, then drives its
 * canvas frame by frame (the canvas's own loop is stopped so that tests are repeatable).
 */
final class Phone {
    static GameCanvas canvas;

    static GameCanvas start() throws InterruptedException {
        if (canvas == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
            for (int i = 0; i < 100 && (GameScreen.display == null || GameScreen.display.midlet == null); i++) {
                Thread.sleep(50);
            }
            canvas = GameScreen.display;
            canvas.running = false;
            Thread.sleep(200);
        }
        return canvas;
    }

    /** Back to the music prompt, as after a fresh start. */
    static GameCanvas restart() throws InterruptedException {
        start();
        canvas.screen.release();
        MainMenu.getInstance(canvas).release();
        GameScreen.state = 0;
        GameScreen.activeMessage = null;
        AlertDialog.current = null;
        GameScreen.stateStack.removeAllElements();
        canvas.pendingAction = -1;
        canvas.screen = MainMenu.getInstance(canvas);
        return canvas;
    }

    /** Answers the music prompt and lets the title animation run until the menu takes keys. */
    static void title() throws InterruptedException {
        restart();
        press(-7);
        frames(40);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.step();
        }
    }

    /** A key pressed and released, then one frame. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        canvas.step();
    }

    /** What the phone's screen shows now. */
    static Image screen() {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    /** The colour of one pixel of the screen. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
