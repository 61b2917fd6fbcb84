public final class PlayerStats {

    public Rect state = new Rect();
    public int health;
    public int ammo;

    public int coins;
    public int lives;
}
