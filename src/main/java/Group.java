public final class Group {

    public int startX;
    public int startY;
    public int size;
    public AnimFrame[] items;
}
