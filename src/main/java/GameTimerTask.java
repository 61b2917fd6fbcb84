/*
 * Forwards each timer tick to the canvas's run method, on the timer's thread.
 */
import java.util.TimerTask;

public final class GameTimerTask
        extends TimerTask {

    public GameCanvas owner;

    public GameTimerTask(GameCanvas canvas) {

        this.owner = canvas;
    }

    @Override
    public final void run() {
        this.owner.run();
    }
}
