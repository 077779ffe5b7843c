/*
 * Drives the menus, the pause screen and touches through Phone, one painted frame per key, and
 * checks the screen number each choice leads to, the settings it stores and how pausing and
 * touching act on a running race. Every choice resets the menu cursor to 0, so choose(n) presses
 * down n times from the first line.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {
    @Test
    public void helpAndAboutOpenAndReturnToTheMainMenu() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.choose(1);
        assertEquals(11, phone.canvas.getScreen());
        // The right soft key maps to 18, and any nonzero key leaves a text screen for the main
        // menu.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(3, phone.canvas.getScreen());
        // Up from the first line wraps to the last but one: 关于游戏.
        phone.key(Phone.UP);
        // With four lines, (0 + 4 - 1) % 4 gives 3, then 2.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        assertEquals(12, phone.canvas.getScreen());
        // Key 5 maps to 19, which also leaves a text screen.
        phone.key(Phone.KEY_5);
        assertEquals(3, phone.canvas.getScreen());
    }

    @Test
    public void modeRoundsAndStageReachTheRace() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.choose(0);
        assertEquals(5, phone.canvas.getScreen());
        phone.choose(1);
        assertEquals(6, phone.canvas.getScreen());
        phone.choose(1);
        assertEquals(7, phone.canvas.getScreen());
        phone.choose(2);
        // Choosing a stage opens the loading screen, 1, not the race.
        assertEquals(1, phone.canvas.getScreen());
        assertTrue(phone.canvas.twoPlayer);
        assertTrue(phone.canvas.fiveRounds);
        assertEquals(2, phone.canvas.stage);
        phone.until(() -> phone.canvas.getScreen() == 4);
        // Five rounds need three wins.
        assertEquals(3, phone.canvas.winsNeeded);
    }

    @Test
    public void pauseKeepsTheRaceAndSetsTheDifficulty() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.startMatch(0, 0, 0);
        phone.go();
        phone.frames(5);
        Racer car = phone.canvas.racers[0];
        int position = car.position;
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(9, phone.canvas.getScreen());
        phone.frames(10);
        // 继续游戏 with the centre key, held into the race: it chose the line and does not brake.
        phone.canvas.keyPressed(Phone.FIRE);
        phone.frames(1);
        assertEquals(4, phone.canvas.getScreen());
        assertSame(car, phone.canvas.racers[0]);
        // Neither the paused frames nor the frame that chose 继续游戏 moved the car.
        assertEquals(position, car.position);
        phone.frames(1);
        phone.canvas.keyReleased(Phone.FIRE);
        assertFalse(phone.canvas.car0Braked);
        // Racer.update adds speed to position before adding speedDelta, so one frame moves the car
        // by exactly speed only while it has not braked.
        assertEquals(position + car.speed, car.position);

        phone.key(Phone.RIGHT_SOFT);
        phone.choose(1);
        assertEquals(8, phone.canvas.getScreen());
        phone.choose(2);
        assertEquals(4, phone.canvas.getScreen());
        assertEquals(2, phone.midlet.difficulty);
        phone.key(Phone.RIGHT_SOFT);
        phone.choose(2);
        assertEquals(3, phone.canvas.getScreen());
    }

    @Test
    public void aTouchBrakesTheCarOfTheLaneTouched() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.startMatch(1, 0, 0);
        phone.go();
        // y 250 is at or below 160, where handlePress gives key 17, player 2's brake.
        phone.canvas.pointerPressed(120, 250);
        phone.frames(1);
        assertArrayEquals(new boolean[] {false, true},
                new boolean[] {phone.canvas.car0Braked, phone.canvas.car1Braked});
        // y 80 gives key 14, player 1's brake.
        phone.canvas.pointerPressed(120, 80);
        phone.frames(1);
        assertTrue(phone.canvas.car0Braked);
        // handlePress clears the waiting press.
        assertFalse(phone.midlet.pressed);
    }
}
