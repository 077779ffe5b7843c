/*
 * Launches the MIDlet through Phone and checks start and exit: the splash, screen 2, gives way on
 * its own to the main menu, screen 3, and the menu's last line ends the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

public class LaunchTest {
    @Test
    public void startShowsTheSplashThenTheMainMenu() throws InterruptedException {
        Phone phone = new Phone();
        assertEquals(2, phone.canvas.getScreen());
        // The game loop leaves the splash after 40 frames of 50 ms.
        for (int i = 0; i < 100 && phone.canvas.getScreen() == 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, phone.canvas.getScreen());
        phone.stepped();
    }

    @Test
    public void leavingFromTheMainMenuEndsTheMidlet() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.choose(3);
        // The test expects notifyDestroyed to leave the emulator with another MIDlet, or none, as
        // current.
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
