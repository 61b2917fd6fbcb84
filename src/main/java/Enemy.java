/*
 * Moves one sprite drawn from frame layer 2. While active it drifts left two pixels per update.
 * Once its box touches an enlarged box around the fighter, it homes in on the fighter's centre,
 * halving the gap each update. When it gets close it deactivates, snaps onto that centre and, if
 * its delay is zero, adds 90 to the fighter's health. update drives movement and animation, launch
 * reactivates a used instance, and draw renders it only while active.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy
{
    public int x = 0; //current display position of the Enemy
    public int y = 0;

    public boolean active; 

    /**
     * Read only when a chase ends: zero means reaching the fighter adds health.
     */
    public int delay;

	
	public LevelData     sheet; //frame and sequence data
	
	/**
	 * Index into the frames of layer 2, sequence 0; update wraps it to 0 at that sequence's
	 * frameCount.
	 */
	public int frameIndex;
	/**
	 * Once set, update keeps calling chase even when the boxes no longer overlap, until the
	 * close-enough test in chase clears it.
	 */
	public boolean chasing; 
	

    public Enemy()
     {
        this.x      = 0;
        this.y      = 0;
        active = false;
        this.delay = 0;
        chasing = false;
        sheet = new LevelData( this );
	}
    
    public Enemy( int x, int y, int delay, boolean active ) 
    {
        this.x      = x;
        this.y      = y;
        this.active = active;
        this.delay = delay;
        chasing = false;
        sheet = new LevelData( this );

	}
    
    public final void update( Level level, Fighter fighter ) 
     {
	if( active)
	{

        // Switched off once its right edge is past the screen's left edge, but the rest of this
        // update still runs.
        if( (LevelData.layers[2][0].items[frameIndex].width + x)  < 0 ) 
            active = false;
	
        frameIndex++;
		if( frameIndex >= LevelData.layers[2][0].frameCount) 
		{
			
			frameIndex = 0; 
		}
		
		if( overlapsPlayer( level, fighter )  || chasing )
		{ 
			chasing = true;
			chase( level,fighter );
		} 
		else 
		{
			
			moveLeft( 2 ); 
		}
			
	alignVertically( fighter );
     }
}
	
  /**
   * Reuses the instance; clearing chasing and frameIndex makes it start by drifting and size its
   * box from frame 0.
   */
  public final void launch( int x, int y )
  {
	
	  this.x = x;
	  this.y = y;
	  active = true;

	  chasing = false;
	  
	 
	  frameIndex = 0;
  }
	
  private void moveLeft( int dist )
   {

	  x -= dist;
  }

   private boolean overlapsPlayer( Level level, Fighter fighter )
    {
	
	// The fighter's box is widened by 15 pixels on every side, so the chase begins slightly before
	// the sprites touch; touching edges count as overlap.
	if ( ( ( level.firstLayer.y + fighter.offsetY - 15 ) + (LevelData.layers[1][fighter.animState].items[fighter.frameIndex].height + 30 ) ) < ( y ) || /*target above fighter*/
		
        ( level.firstLayer.y + fighter.offsetY  - 15 )  > ( y + LevelData.layers[2][0].items[frameIndex].height )						   || /*target below fighter*/
		
	    ( ( fighter.posX - 15 )   + (LevelData.layers[1][fighter.animState].items[fighter.frameIndex].width + 30 )  )  < (x)	   || /*target on left*/
		
        (x  +  LevelData.layers[2][0].items[frameIndex].width)   <  (fighter.posX - 15 )  /*target on right*/
	)
	{
		
		return false;
	} 
	else 
	{
		
		return true;
	}
}



private void chase( Level level, Fighter fighter )
 {
	
	int extentAxis   = 0;
	int leftOffset   = 0;
	int middleOffset = 0;
	int extent       = 0;
	
	
	int dx = 0;
	int dy = 0;
        // Target position puts this sprite's centre on the fighter's centre; the fighter's screen
        // top is firstLayer.y plus offsetY.
        int newX = (fighter.posX  + ( LevelData.layers[1][fighter.animState].items[fighter.frameIndex].width >>1))  -
				 (LevelData.layers[2][0].items[frameIndex].width >>1); 
        int newY = ( level.firstLayer.y + fighter.offsetY  + ( LevelData.layers[1][fighter.animState].items[fighter.frameIndex].height >>1)) -
                                        (LevelData.layers[2][0].items[frameIndex].height >>1); 

        dx = Math.abs(newX - x);
		dy = Math.abs(newY - y);

			// A gap over 2 pixels is halved each update, otherwise snapped; e.g. newX 100 and x
			// 140 move to 120, then 110.
			if( dx > 2 )
			{
				if(newX < x)
                                    x -=(dx/2);
				else
                                    x+=(dx/2);
				chasing = true;
			}
		    else
                    {
			   x = newX;
                    }

			if( dy > 2)
			{ 
				if(newY < y)
                                    y -=(dy/2);
				else
                                    y+=(dy/2);
				chasing = true;	
			}
			else
                        {
				 y= newY;
                        }

		 // Uses distances measured before this update's move, so in the example above the chase
		 // ends on the update that starts 10 pixels away, snapping x to 100.
		 if(dx <=10 && dy<=10)
			{
					 chasing = false;
					 if(delay == 0 )
                    fighter.health += 90;

                active = false;
                x = newX;
                y = newY;
			}
	
}



private void alignVertically( Fighter fighter ) 
	{

		 int heightPixels = 0;
		 int current = 0;
		
		 
		if( fighter.previousY == 0 ) 
		{
			fighter.previousY = fighter.offsetY;
		}

	
		// Vertical drift of the fighter since previousY; a zero previousY is seeded first, so that
		// reading is zero.
		current = ( fighter.previousY-fighter.offsetY );


		// follow the fighter's vertical movement only while it moves fast enough
		if( fighter.velocity > 160 )
		{
		if( current >= 0 ) 
		{

			y += current;

		} 
		else
		{

			y -= -1*( current );
		} 
		}
	}


    /**
     * Frame coordinates are narrowed to short for drawFrame.
     */
    public final void draw( Graphics g )
     {
        if( active )
            LevelData.drawFrame( 2, g, (byte)0, (byte)frameIndex, (short)x, (short)y );

    }
}
