/*
 * Controls one opponent drawn from frame layer 3. It walks left toward a target rectangle, steps
 * toward the target's right edge once their boxes overlap, and switches into a one-shot animation
 * when close enough. At the end of that animation it gets a decaying push right and up whose
 * strength grows with GameMidlet.regionLevel. update runs the state machine each tick through
 * advanceFrame, overlapsTarget and avoidTarget; spawn readies a pooled instance and draw renders
 * it. y is kept relative to firstLayer.y, which is added back for screen tests and drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 {
	public int x = 0;       
	
	public int y = 0;
	
	/**
	 * 0 loops and moves; 1 and 2 play once and return to 0 with a push; 3 plays once and then
	 * clears alive; any state other than 0 zeroes the pushes each update.
	 */
	public int animState = 0; 
	
	/**
	 * Pending push distances: each update divides one by 3 before moving, so 60 moves 20, 6, then
	 * 2 pixels, 28 in all.
	 */
	public int slideRight;
	
	public int slideLeft;
	
	public int slideUp;
	
	public int slideDown;
	
	/**
	 * Set from region and regionLevel by the constructor and again by spawn with its own formula;
	 * not read in this class.
	 */
	public int damage = 30;

        /**
         * Starts at 1, so any decrease to 0 or below sends update into state 3.
         */
        public int health = 1;	
	
	/**
	 * Set when a push starts; blocks the walk and approach logic until slideRight decays to zero.
	 */
	public boolean onGround = false; 
	public boolean paused = false; 
	public boolean alive = false; 
	
	/**
	 * Set once the sprite is well left of the target; from then on it moves left by scrollSpeed+1
	 * per update.
	 */
	public boolean reachedEnd = false; 


	public int frameIndex;

	public LevelData sheet = null;

	public Player2() {}

	
        public Player2(int x,int y,LevelData sheet,boolean state)
        {
            this.x = x;
            this.y = y;
				if( GameMidlet.region ==0 )
				{
					
					// Region 0 example: regionLevel 4 gives 30 + 5*2 = 40; in another region
					// regionLevel 2 gives 30 + 50 = 80.
					damage += (5*((GameMidlet.regionLevel)-2));
				}
				else
				{
					damage += (25*(GameMidlet.regionLevel));
				}
            health = 1;
            paused = false;
            alive = state;
            onGround = false;
            animState = 0;
            reachedEnd = false;
            this.sheet = sheet; 
        }

	
	public final void update(Rect firstLayer, Rect target, int scrollSpeed) { 
		
		
			// Exit checks for the walking state only; both clear the pushes so none carry into
			// what follows.
			if( (animState == 0) && ( alive ) )
			{

				
				 if( ( (x + LevelData.layers[3][animState].items[frameIndex].width ) < 0  ) )
				 {
				 	 animState = 0;
					 alive = false;
					 onGround = false;
					 
					 slideRight = 0;
					 slideLeft = 0;
					 slideUp = 0;
					 slideDown = 0;
					 
				 }

				 // True once x is more than half the target's width left of target.x; with
				 // target.x 50 and width 40, any x below 30.
				 if( ( x + ( target.width >> 1 )  < target.x   ) )
                 {
				 	 animState = 0;
					 reachedEnd = true;
					 onGround = false;
					 
					 slideRight = 0;
					 slideLeft = 0;
					 slideUp = 0;
					 slideDown = 0;
					 
				 }
			}
			

			
		
		
		if( ! paused  &&  ( alive ) ) 
		{
			
			
			// Repeats the off-screen test for every state, so a sprite pushed or animating out of
			// view is dropped too.
			if( ( LevelData.layers[3][animState].items[frameIndex].width + x ) < 0 ) 
			{
				alive = false;
			}	
					
					
			// Clamps health at 0 and enters state 3, whose last frame clears alive in
			// advanceFrame.
			if( health            <= 0 )
			{
				health = 0;
				animState = 3;	
				onGround = false;
			}
			
			
			
			// Pushes set by advanceFrame at the end of states 1 and 2 survive, because animState
			// is already back to 0 by the next update.
			if( animState != 0 )
			{
				
				slideRight = 0;
				slideLeft = 0;
				slideUp = 0;
				slideDown = 0;
			}
			
			
			
			
			
			// Right beats left and up beats down: the second of each pair is applied only once the
			// first has decayed to 0. When slideRight divides down to 0, the else branch clears
			// onGround and ends the push phase.
			if( slideRight != 0 )
			{
				slideRight /= 3;
				if( slideRight > 0 )
				{
					moveRight( slideRight );
				}
				else
				{
					onGround = false;
				}
			}
			else if( slideLeft != 0 )
			{
				slideLeft /= 3;
				if( slideLeft > 0 )
				{
					moveLeft( slideLeft );
				}
			}
			
			if( slideUp != 0 )
			{
				slideUp /= 3;
				if( slideUp > 0 )
				{
					moveUp( slideUp );
				}
			}
			else if( slideDown != 0 )
			{
				slideDown /= 3;
				if( slideDown > 0 )
				{
					moveDown( slideDown );
				}
			}
			
			
			
			
			
			
			// The approach runs only in state 0 with no push pending; away from the target it
			// walks left 2 pixels, on it avoidTarget steers and may start state 1.
			if( animState == 0 && !reachedEnd && !onGround) 
			{
				if( overlapsTarget( firstLayer, target ) )
				{
					avoidTarget( firstLayer, target );
				}
				else
				{
					moveLeft( 2 );
				}
			}
			
			
			if( reachedEnd ) 
			{
				animState = 0;
				onGround = false;
				moveLeft( scrollSpeed+1 );
			}
			
			// Runs after the moves, so a state 1 chosen by avoidTarget this update already
			// advances past frame 0 here.
			advanceFrame();


			// Adds the offsets returned for layer 3 at the current state and frame to the
			// position.
			Rect d = LevelData.getBounds( 3, (byte)animState, (short)frameIndex );
			x += d.x;
			
			y += d.y;
			
			
			// Keeps the sprite's bottom at firstLayer.height on screen, except while dying;
			// landing also cancels pushes and any one-shot animation. Example: firstLayer.y 20,
			// height 300 and frame height 40 cap the screen top at 260, so y becomes 240.
			if( animState != 3 )
			{
				if( (y + firstLayer.y) > ( firstLayer.height - LevelData.layers[3][animState].items[frameIndex].height ) )
				{
					y = ( firstLayer.height - LevelData.layers[3][animState].items[frameIndex].height - firstLayer.y );
					
					slideRight = 0;
					slideLeft = 0;
					slideUp = 0;
					slideDown = 0;
					frameIndex = 0;
					animState = 0;
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Reuses an instance at screen point (_x, _y), storing y relative to the layer; frameIndex,
	 * health, paused and the pushes keep their old values.
	 */
	public final void spawn( Rect firstLayer, int _x, int _y ) 
	{

		x = _x;
		y = _y - firstLayer.y;

		
		
		
		alive = true;
		
		
		animState = 0;
		onGround = false;
		reachedEnd = false;
		
		if( GameMidlet.region ==0 )
		{
					
			// E.g. region 0 with regionLevel 3 gives 30 + 15 = 45; region 1 with regionLevel 3
			// gives 30 + 75 = 105.
			damage = 30 + (5*(GameMidlet.regionLevel));
		}
		else
		{
			damage = 30 + (25*(GameMidlet.regionLevel));
		}
		// Counts every spawn in shared game state.
		GameMidlet.spawnCount++;
	}
	private void moveRight( int dist )
	{
		x += dist;
	}
	
	
	private void moveLeft( int dist )
	{
		x -= dist;
	}
	
	private void moveUp( int dist )
	{
		y -= dist;
	}
	private void moveDown( int dist )
	{
		y += dist;
	}
	
	
	public final void draw( Graphics g, Rect firstLayer ) 
	{
		if( alive )
		{
			// Adds firstLayer.y back because y is stored relative to the layer.
			LevelData.drawFrame(3, g, (byte)animState, (byte)frameIndex, (short)x, (short)( y + firstLayer.y ) );
		}

	}
	


	private void advanceFrame() 
	{

		switch( animState ) 
		{

			// State 0 loops over its sequence without changing state.
			case    0: 
			{
				frameIndex++;
                                             
            if( frameIndex >= LevelData.layers[3][animState].frameCount ) 
                {
					
                    frameIndex = 0; 
                }
				
            break;
			
        	
			} 	
			
			case 1: 
			{

				frameIndex++;
				
				
				if( frameIndex >= LevelData.layers[3][animState].frameCount ) 
				{

					
					frameIndex = 0; 
					// Back to state 0 with onGround set, so the walk logic pauses until slideRight
					// decays to 0.
					animState = 0; 
					
					
					reachedEnd = false;
					
					
					
					slideRight = 0;
					
					slideUp = 0;
					
				    onGround = true;

                	// Push strength by regionLevel; levels outside 0 to 4 leave both at 0, since
                	// they were zeroed above.
                	switch(GameMidlet.regionLevel)
									{
							                    		case 0:
                                                           
						   	   		                         slideRight     = 20; 
						   	   											         slideUp  = 20; 
						   	   		                        break;
                                                        case 1:
						   	   		                         slideRight     = 35; 
						   	   											         slideUp  = 35; 
						   	   		                        break;
                                                        case 2:
						   	   		                         slideRight     = 50; 
						   	   											         slideUp  = 50; 
						   	   		                        break;
                                                        case 3:
						   	   		                         slideRight     = 60; 
						   	   											         slideUp  = 60; 
						   	   		                        break;
                                                        case 4:
						   	   		                         slideRight     = 70; 
						   	   											         slideUp  = 70; 
						   	   		                        break;
									}
									
								
				}
				break;
			}
		
			

		    
			
			
			// Same as state 1, but GameMidlet.attack*5 is added to both pushes.
			case 2: 
			{
				
				
				frameIndex++;
				
				
				if( frameIndex >= LevelData.layers[3][animState].frameCount ) 
				{
					
					frameIndex = 0; 
					animState = 0; 
					
					
					
					
					slideRight = 0;
					slideUp = 0;

					
					
					reachedEnd = false;
	
					
					
					onGround = true;

            		switch(GameMidlet.regionLevel)
									{
							                    		case 0:
                                                           
						   	   		                         // E.g. regionLevel 2 with attack 3 gives 50 + 15 =
						   	   		                         // 65 each way, moved as 21, 7, then 2 pixels.
						   	   		                         slideRight     = 20+(GameMidlet.attack*5); 
						   	   											         slideUp  = 20+(GameMidlet.attack*5); 
						   	   		                        break;
                                                        case 1:
						   	   		                         slideRight     = 35+(GameMidlet.attack*5); 
						   	   											         slideUp  = 35+(GameMidlet.attack*5); 
						   	   		                        break;
                                                        case 2:
						   	   		                         slideRight     = 50+(GameMidlet.attack*5); 
						   	   											         slideUp  = 50+(GameMidlet.attack*5); 
						   	   		                        break;
                                                        case 3:
						   	   		                         slideRight     = 60+(GameMidlet.attack*5); 
						   	   											         slideUp  = 60+(GameMidlet.attack*5); 
						   	   		                        break;
                                                        case 4:
						   	   		                         slideRight     = 70+(GameMidlet.attack*5); 
						   	   											         slideUp  = 70+(GameMidlet.attack*5); 
						   	   		                        break;
									}
									
				}
				break;
			}
		
			
			
			// Dying state: after its last frame the sprite is dropped, and update skips dead
			// sprites entirely.
			case 3: 
			{
				frameIndex++;
				if( frameIndex >= LevelData.layers[3][animState].frameCount) 
				{
					
					frameIndex = 0; 
					alive = false;  
				}
				break;
			}
			
			
			
		}
	}
	
	
	private boolean overlapsTarget( Rect firstLayer, Rect target ) 
	{
		// Margin around the target; levels outside 0 to 4 give 0, and region 1 adds 15, so level 2
		// in region 1 gives 55.
		int off = 0;
		
				
                                switch(GameMidlet.regionLevel)
									{
							                    		case 0:
                                                            off = 15;
														  
						   	   		                        break;
                                                        case 1:
						   	   		                        off = 20;
														    
						   	   		                        break;
                                                        case 2:
						   	   		                        off = 40;
														    
						   	   		                        break;
                                                        case 3:
						   	   		                        off = 60;
														    
						   	   		                        break;
                                                        case 4:
						   	   		                        off = 80;
														    
						   	   		                        break;
				 						
									}
        if(GameMidlet.region == 1)
            off+=15;
		
		// The margin widens the target above, below and to its right, but its left edge is used as
		// is; touching edges count as overlap.
		if (
			( ( firstLayer.y + target.y -off ) + target.height + (off<<1) ) < ( y + firstLayer.y ) || /*target above fighter*/
			(
			 ( y + firstLayer.y ) + LevelData.layers[3][animState].items[frameIndex].height
			) < ( firstLayer.y + target.y - off ) || /*target below fighter*/
			( target.x + target.width  + off )  <  x   || /*target on left*/
			(  x  + LevelData.layers[3][animState].items[frameIndex].width )  <   target.x  /*target on right*/
		) 
		{
			
			return false;
		} 
		else 
		{
			
			return true;
		}
	}
	
	
	
	
	private void avoidTarget( Rect firstLayer, Rect target ) 
	{
		

		int dx = 0;
		int dy = 0;
		int size = 0;
		int temp = 0;
                int temp1 = 0;
		
		// Step size grows with level: 3 at level 0, up to 11 at level 4.
		size = 3+2*(GameMidlet.regionLevel);
		// vertical centre of the target on screen
		temp = ( target.y + firstLayer.y )  +  ( target.height >> 1);
		// Gap from the target's right edge to this sprite's left edge; positive means the sprite
		// lies to the right of it.
		dx = x - ( target.x  + target.width   ); 
		
		dy = ( y  + firstLayer.y  +  ( LevelData.layers[3][animState].items[frameIndex].height >> 1))  - 
			 temp; 
			
                                // Only the direction test below uses this; dy is already measured
                                // against the target's centre.
                                if(GameMidlet.region == 1)
                                    temp = target.y + firstLayer.y;
         
		
                               // Above level 0 the sprite steps toward the target's right edge and
                               // vertical reference, never further than the measured gap: at level
                               // 2 it steps 7, but only 4 when dx is 4. At level 0 it just walks
                               // left 3.
                               if(GameMidlet.regionLevel!=0)
                                       {
                                                        temp1 = size;
                                                       if(Math.abs(dx)<size)
                                                                  size = Math.abs(dx);
                                                       if(target.x+target.width<x){x-=size;}else{x+=size;}
                                                       size = temp1;
                                                       if(Math.abs(dy)<temp1)
                                                                  size = Math.abs(dy);
                                                        if(temp<y+firstLayer.y){y-=size;}else{y+=size;}
                                       }
                               else
                                       {
                                        x -= size;
                                       }

                // Starts state 1 at frame 0 when the gaps from before this update's step fall in
                // the window for the region and level; e.g. region 0, level 1 with dx 12 and dy
                // -18 qualifies. Levels 3 and 4 set no lower bound on dx, and other levels never
                // trigger.
                if(GameMidlet.region == 0)
                {
                    switch(GameMidlet.regionLevel)
				                	{
							                    		case 0:
                                                            if( (dx>=-5 && dx<=20) && ( ( Math.abs( dy ) <= 15 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 1:
                                                          if( (dx>=-10 && dx<=20) && ( ( Math.abs( dy ) <= 20 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 2:
                                                          if( (dx>=-15 && dx<=30) && ( ( Math.abs( dy ) <= 30 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 3:
                                                            if( (dx<=40 ) && ( ( Math.abs( dy ) <= 20 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 4:
                                                          if( (dx<=50) && ( ( Math.abs( dy ) <= 20 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;

									}
                       }


                    else
                      {
                         // Other regions use equal or wider windows for the same levels.
                         switch(GameMidlet.regionLevel)
				                	{
                                                         case 0:
						   	   		                        if( ((dx>=-5 && dx<=25) && ( ( Math.abs( dy ) <= 20 ) )) )
							                        {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 1:
						   	   		                         if( ((dx>=-10 && dx<=30) && ( ( Math.abs( dy ) <= 20 ) )) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 2:
                                                            if( ((dx>=-15 && dx<=40) && ( ( Math.abs( dy ) <= 35 ) )) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 3:
						   	   		                         if( (dx<=45) && ( ( Math.abs( dy ) <= 20 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                                        case 4:
                                                            if( (dx<=50) && ( ( Math.abs( dy ) <= 20 ) ) )
							                                {
							                                    animState = 1;
                                                                                                        frameIndex = 0;
							                                }
					   	   		                        break;
                                        }
                    }

			
		}

}
