/**
 * Keeps a Rect alongside a plain position; both start at the same x and y, but place gives the
 * Rect an offset position while posX and posY keep the raw coordinates.
 */
public final class PositionedBox 
{
    public  Rect box = new Rect();
    public int posX; //stores current x position
    public int posY; //stores current y position


    public PositionedBox(int x, int y, int width, int height)
	{
		box.x = x;
		box.y = y;
		box.width = width;
		box.height = height;

		this.posX = x;
		this.posY = y;
	}
    public PositionedBox()
    {
    	box.x = 0;
		box.y = 0;
		box.width = 0;
		box.height = 0;

		this.posX = 0;
		this.posY = 0;
    }
    public final void place(int x, int y, int _x, int _y, int offsetX, int offsetY) 
	{
			// Only the Rect gets the offsets, so after this call posX and posY can differ from
			// box's position.
			box.set( offsetX + x, offsetY + y, _x, _y );

	    	posX = x;
	    	posY = y;
	}
}
