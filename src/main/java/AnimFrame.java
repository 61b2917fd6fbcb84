/**
 * One animation frame: its size, origin, vertical shift and Cell boxes.
 */
public final class AnimFrame {
    public int boxCount;
    public int originY;
    public int width;
    public int height;
    public int dy;
    public Cell[] boxes;
}
