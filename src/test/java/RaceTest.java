/*
 * Plays whole rounds through Phone and checks the race rules: loading, the countdown, braking,
 * crashing, how each lane's result becomes a win, the end of a match, the computer's braking point
 * at each difficulty, and that all four stages load and draw. The tests wait on RaceCanvas.state:
 * 3 right after loading and once a round's result is counted, 1 while cars race, 2 once both have
 * finished, 4 when a match is won.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RaceTest {
    @Test
    public void theLoadingBarFillsThenTheMatchStarts() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.choose(0);
        phone.choose(0);
        phone.choose(0);
        phone.choose(0);
        // One loading step is painted each frame, thirteen in all, while the screen stays 1.
        for (int step = 1; step <= 13; step++) {
            assertEquals(1, phone.canvas.getScreen());
            phone.frames(1);
            assertEquals(step, phone.canvas.loadingStep);
        }
        assertTrue(phone.canvas.restart);
        // The first frame after the images are loaded opens the race at state 3.
        phone.frames(1);
        assertEquals(4, phone.canvas.getScreen());
        assertEquals(3, phone.canvas.state);
        // The images drawn on the result and end screens: the others stop the race when missing.
        for (Object image : new Object[] {phone.canvas.panelImage, phone.canvas.resultImages[0],
                phone.canvas.resultImages[1], phone.canvas.resultImages[2]}) {
            assertNotNull(image);
        }
    }

    @Test
    public void aRoundPlayer1BrakesAtTheMarkerAndTheComputerAtItsStopLine() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.startMatch(0, 0, 0);
        RaceCanvas c = phone.canvas;
        // Both cars wait 26 frames at mode 0 and start racing on the 27th.
        phone.frames(26);
        assertEquals(0, c.racers[0].mode);
        phone.frames(1);
        assertArrayEquals(new byte[] {1, 1}, new byte[] {c.racers[0].mode, c.racers[1].mode});
        // The stop marker spans tiles marker - 1 and marker: braking on the first stops on the road.
        phone.until(() -> c.racers[0].position >= (c.marker0 - 1) * 1600);
        phone.key(Phone.KEY_5);
        assertTrue(c.car0Braked);
        phone.until(() -> c.state == 2);
        assertTrue(c.car1Braked);
        assertArrayEquals(new byte[] {1, 1}, new byte[] {c.racers[0].mode, c.racers[1].mode});
        // The car further along wins, 2 against 0; equal positions are a draw, 1 in both lanes.
        int further = Integer.compare(c.racers[0].position, c.racers[1].position);
        byte[] expected = further > 0 ? new byte[] {2, 0} : further < 0 ? new byte[] {0, 2} : new byte[] {1, 1};
        assertArrayEquals(expected, GameMIDlet.roundResults);
        phone.until(() -> c.state == 3);
        assertEquals(further > 0 ? 1 : 0, c.p1Wins);
        assertEquals(further < 0 ? 1 : 0, c.p2Wins);
    }

    @Test
    public void aCarThatNeverBrakesCrashesAndLoses() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.startMatch(0, 0, 0);
        RaceCanvas c = phone.canvas;
        phone.go();
        phone.until(() -> c.state == 2);
        // Player 1 ran past ROAD_END, so it crashed and stopped with result 0, while the computer
        // stopped on the road with 2.
        assertEquals(2, c.racers[0].mode);
        assertEquals(0, c.racers[0].speed);
        assertArrayEquals(new byte[] {0, 2}, GameMIDlet.roundResults);
        phone.until(() -> c.state == 3);
        assertEquals(1, c.p2Wins);
    }

    @Test
    public void theCarFurtherAlongWinsAndAnExactTieIsADraw() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.startMatch(1, 0, 0);
        RaceCanvas c = phone.canvas;
        winRoundForPlayer1(phone);
        phone.until(() -> c.state == 2);
        assertArrayEquals(new byte[] {2, 0}, GameMIDlet.roundResults);
        phone.until(() -> c.state == 3);
        assertEquals(1, c.p1Wins);

        // Both keys go down before the same frame: the one pressed first is held.
        phone.go();
        c.keyPressed(Phone.FIRE);
        c.keyPressed(Phone.LEFT_SOFT);
        phone.frames(1);
        c.keyReleased(Phone.FIRE);
        c.keyReleased(Phone.LEFT_SOFT);
        phone.until(() -> c.state == 2);
        // Both cars braked in the same frame and the test expects equal stops, so both lanes draw
        // and neither win count moves.
        assertArrayEquals(new byte[] {1, 1}, GameMIDlet.roundResults);
        phone.until(() -> c.state == 3);
        assertArrayEquals(new byte[] {1, 0}, new byte[] {c.p1Wins, c.p2Wins});
    }

    @Test
    public void aMatchEndsAtTwoWinsThenContinuesOrLeaves() throws InterruptedException {
        Phone phone = new Phone().stepped();
        phone.startMatch(1, 0, 0);
        RaceCanvas c = phone.canvas;
        for (int match = 0; match < 2; match++) {
            winRoundForPlayer1(phone);
            phone.until(() -> c.state == 3);
            winRoundForPlayer1(phone);
            // Best of three: the second win ends the match at state 4, then the continue screen,
            // 10, follows.
            phone.until(() -> c.state == 4);
            assertEquals(2, c.p1Wins);
            phone.until(() -> c.getScreen() == 10);
            // The centre key starts a new match whose wins start again from 0, as the second pass
            // reaching 2 shows; the right soft key returns to the main menu.
            phone.key(match == 0 ? Phone.FIRE : Phone.RIGHT_SOFT);
        }
        assertEquals(3, c.getScreen());
        assertFalse(c.restart);
    }

    @Test
    public void theComputerBrakesWithinItsDifficultysSpread() throws InterruptedException {
        Phone phone = new Phone().stepped();
        // Five rounds, since the computer wins each round the player never brakes and a best of
        // three would end before the third difficulty is checked.
        phone.startMatch(0, 1, 0);
        RaceCanvas c = phone.canvas;
        int[][] spread = {{500, 3000}, {1000, 2700}, {1700, 2200}};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            if (difficulty > 0) {
                phone.key(Phone.RIGHT_SOFT);
                phone.choose(1);
                phone.choose(difficulty);
                // The round under way finishes first; the stop line read at state 3 belongs to the
                // next round, which uses the new difficulty.
                phone.until(() -> c.state == 2);
                phone.until(() -> c.state == 3);
            }
            Racer computer = c.racers[1];
            // ideal = 144000 - 1200 · 1200 / 80 = 126000, where braking from top speed ends just
            // at ROAD_END; the allowed spreads narrow from 2500 to 500 units as difficulty rises.
            int ideal = Racer.ROAD_END - computer.topSpeed * computer.topSpeed / (2 * computer.brakeRate);
            int early = ideal - c.stopLine;
            assertTrue(early + " at " + difficulty, early >= spread[difficulty][0] && early <= spread[difficulty][1]);
            phone.go();
        }
    }

    @Test
    public void everyStageLoadsAndDrawsItsRoad() throws InterruptedException {
        Phone phone = new Phone().stepped();
        RaceCanvas c = phone.canvas;
        for (int stage = 0; stage < 4; stage++) {
            phone.startMatch(0, 0, stage);
            assertEquals(0, c.p2Wins);
            assertNotNull(c.roads[0]);
            assertNotNull(c.backdrop);
            assertNotNull(c.fire);
            for (int i = 0; i < c.scenery.length; i++) {
                assertNotNull(c.scenery[i]);
            }
            // A frame that fails to draw never reaches the result and the next round.
            phone.go();
            phone.until(() -> c.state == 3);
            // Pause, then 返回菜单, back to the main menu for the next stage.
            phone.key(Phone.RIGHT_SOFT);
            phone.choose(2);
        }
    }

    /** Player 2 brakes first, player 1 one frame later, so player 1 stops further along. */
    private static void winRoundForPlayer1(Phone phone) {
        phone.go();
        // Forty frames at 1200 a frame move each car 48000 units, a third of ROAD_END.
        phone.frames(40);
        // key() paints a frame after each press, so the two brakes fall in successive frames.
        phone.key(Phone.LEFT_SOFT);
        phone.key(Phone.FIRE);
    }
}
