/**
 * A mutable rectangle whose four public fields are set together by set, which the four-argument
 * constructor also calls; the empty constructor leaves them 0.
 */
public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.set(x, y, width, height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
