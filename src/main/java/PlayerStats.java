/**
 * Holds public mutable fields only: one rectangle and four ints.
 */
public final class PlayerStats {

    public Rect area = new Rect();
    public int maxLength;
    public int outlineColor;

    public int coins;
    public int cursorColor;
}
