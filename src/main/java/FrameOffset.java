/**
 * Where a frame's picture starts in the sprite sheet (an entry of an .ani file's offset table).
 */
public final class FrameOffset {

    public short offsetX;
    public short offsetY;

    public FrameOffset(short x, short y, short width, short height) {
        this.offsetX = x;
        this.offsetY = y;
    }
}
