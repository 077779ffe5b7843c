import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator, on the 240x320 device, and drives its canvas as a
 * player would: key codes as the phone sends them, one paint a frame.
 */
class Phone {
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int KEY_5 = 53;

    final GameMIDlet midlet;
    final RaceCanvas canvas;
    private Graphics g;

    Phone() throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system",
                "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "target/test-classes/brake-race.jad", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (RaceCanvas) shown(null);
    }

    /** Waits until the display has shown another displayable than the one given. */
    private Object shown(Object before) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        while (display.getCurrent() == before) {
            Thread.sleep(10);
        }
        return display.getCurrent();
    }

    /**
     * Takes the canvas off the display, which stops the game loop's repaints, so that each frame
     * is one call of frames(); then leaves the splash for the main menu with a key.
     */
    Phone stepped() throws InterruptedException {
        Display.getDisplay(midlet).setCurrent(new Form(""));
        shown(canvas);
        // A paint the loop asked for before may still be on its way.
        Thread.sleep(100);
        g = Image.createImage(240, 320).getGraphics();
        key(FIRE);
        return this;
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(g);
        }
    }

    /** Presses and releases a key, then paints a frame. */
    void key(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** Chooses a menu's line with down and the centre key. */
    void choose(int line) {
        for (int i = 0; i < line; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /**
     * From the main menu to the race's countdown: mode, rounds and stage, then the loading screen.
     */
    void startMatch(int mode, int rounds, int stage) {
        choose(0);
        choose(mode);
        choose(rounds);
        choose(stage);
        until(() -> canvas.getScreen() == 4);
    }

    /** Paints frames until the countdown is over. */
    void go() {
        until(() -> canvas.state == 1);
    }

    void until(BooleanSupplier condition) {
        for (int i = 0; i < 2000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        fail("not reached in 2000 frames");
    }
}
