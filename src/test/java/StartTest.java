import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameMidletRunsInMicroEmulatorWithItsCanvasAndGameThread() {
        GameMidlet midlet = Phone.start();
        Phone.waitFor("canvas current", () -> midlet.display.getCurrent() == midlet.canvas);
        assertTrue(midlet.canvas.isShown());
        assertTrue(midlet.canvas.gameThread.isAlive());
    }
}
