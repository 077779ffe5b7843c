import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    /**
     * Scroll offset of each lane in pixels. Static, like roundResults and finishedCars, so that
     * Racer, which holds no reference to the MIDlet, can write it.
     */
    static int[] distances = new int[2];

    /**
     * Result of each lane's round: 0 lost, 1 draw, 2 won. Indexes RaceCanvas.resultImages.
     */
    static byte[] roundResults = new byte[2];

    /** Cars that have finished this round. */
    static int finishedCars;

    /** 0 easy, 1 normal, 2 hard: how closely the computer brakes. */
    byte difficulty;

    /** Frames counted by GameScreen.tick(). */
    int frameCount;

    /** A pointer press waiting for GameScreen.handlePress(). */
    boolean pressed;

    private final Random rand = new Random();
    private RaceCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new RaceCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * @return A non-negative random int.
     */
    int random() {
        return rand.nextInt() >>> 1;
    }

    /**
     * @return A random int from lo to hi, both included.
     */
    int random(int lo, int hi) {
        return lo + random() % (hi - lo + 1);
    }

    /**
     * Loads an image from the JAR.
     *
     * @param path The image's path from the JAR's root.
     */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }
}
