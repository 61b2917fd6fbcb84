public final class AnimFrame {
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int flags;
    public Cell[] boxes;
}
