import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its loop: GameData.update, paint, the end of the key frame, a sleep.
 */
public final class Game extends Canvas implements Runnable {

    public static long frameDelay = 100;
    // story flags set by camera regions; the same array as GameData.questStates
    public static byte[] flags;

    private boolean running;

    public Game() {
        setFullScreenMode(true);
        TextRenderer.setup(GameData.setupValue);
        GameData.init();
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            // Key events wait while a frame reads them, so none falls between the update and
            // the end of its frame.
            synchronized (this) {
                GameData.update();
                KeyInput.endFrame();
            }
            repaint();
            // Painting finishes before the sleep, so one frame lasts update plus paint plus
            // frameDelay.
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // A repeat counts as a fresh press.
        KeyInput.keyPressed(KeyInput.getMask(keyCode, getGameAction(keyCode)));
    }

    protected synchronized void keyRepeated(int keyCode) {
        KeyInput.keyPressed(KeyInput.getMask(keyCode, getGameAction(keyCode)));
    }

    protected synchronized void keyReleased(int keyCode) {
        // Press and release both go through getMask with the same key and game action.
        KeyInput.keyReleased(KeyInput.getMask(keyCode, getGameAction(keyCode)));
    }

    protected void paint(Graphics g) {
        GameData.paint(g);
    }
}
