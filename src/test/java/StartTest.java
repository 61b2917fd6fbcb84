/*
 * Starts the midlet through Phone, checks that its canvas is shown with a live game thread, then
 * checks that a left soft key press moves the canvas state from 0 to at least 2.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameMidletRunsInMicroEmulatorWithItsCanvasAndGameThread() {
        GameMidlet midlet = Phone.start();
        Phone.waitFor("canvas current", () -> midlet.display.getCurrent() == midlet.canvas);
        assertTrue(midlet.canvas.isShown());
        assertTrue(midlet.canvas.gameThread.isAlive());
        Phone.waitFor("first logo", () -> midlet.canvas.state == 0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the logos pass after a soft key", () -> midlet.canvas.state >= 2);
    }
}
