import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void gameMidletRunsInMicroEmulatorWithItsCanvasAndGameThread() {
        GameMidlet midlet = Phone.start();
        assertSame(midlet.canvas, midlet.display.getCurrent());
        assertTrue(midlet.canvas.isShown());
        assertTrue(midlet.canvas.gameThread.isAlive());
        assertTrue(midlet.recordStore != null);
    }
}
