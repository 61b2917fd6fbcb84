/**
 * An animation sequence: its frame count, size and AnimFrame items.
 */
public final class Group {

    public int frameCount;
    public int width;
    public int height;
    public AnimFrame[] items;
}
