/**
 * Mutable record of a rectangle's position and size, with a frame number and a filled flag.
 */
public final class Cell 
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public boolean filled;
}
