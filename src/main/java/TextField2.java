/*
 * Multi-tap text field for a phone keypad, holding its symbols in a null-terminated 15-slot char
 * array. handleKey maps number keys to letter groups and editing codes. handleKeyPress inserts a
 * symbol at the cursor, and repeated presses of the same key replace it with the next symbol of
 * the group. paint draws the box, text and blinking cursor, then ticks the blink and repeat
 * timers, so a symbol is committed and the cursor moved past it only after enough paint calls
 * without another press. Insertions stop once length reaches style.maxLength.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextField2
{
    public PlayerStats style;
    
    public GameCanvas screen;
    
    public Rect bounds;
    
    public char[] text;
    
    /**
     * Count of characters before the first '\0', recomputed after every edit.
     */
    public int length;
    /**
     * Insertion index; while a symbol is being composed it points at that symbol, not past it.
     */
    public int cursor;
    
    public int blinkTimer = 0;  
    
    public boolean cursorVisible = false;  
    
    public boolean upperCase;  
    
    
    /**
     * True while the symbol at the cursor can still be changed by pressing the same key again;
     * blocks cursor movement and backspace.
     */
    public boolean repeating;  
	
	
	/**
	 * Next position in the current key's symbol group.
	 */
	public int charIndex;
	
	public int repeatCount;
	
	
	/**
	 * handleKey stores the incoming key here first and copies it to currentKey only when returning
	 * true, so inside handleKeyPress the two differ when a new key was pressed.
	 */
	public int lastKey = 0;  
	public int currentKey = 0;  
	
public TextField2(GameCanvas owner)
     {
     	screen = owner;	
     	

        // 15 slots, with one always left for the terminator.
        text = new char[15];
    	style = new PlayerStats();
    	bounds = new Rect();

    }

    public final void copyStyle(PlayerStats copy) {
		try {
			// area is assigned by reference, so the field's box follows later changes to the
			// caller's rectangle.
			style.area         = copy.area;         //bounds rectangle

			style.cursorColor         = copy.cursorColor;         //the cursor color
			style.coins         = copy.coins;
			style.outlineColor         = copy.outlineColor;         //the outline color
			style.maxLength        = copy.maxLength;        //the character limit
	
		} catch( Exception e ) {

		}
	}


    public final boolean handleKey(int key)
     {
        
		


        // Recorded before dispatch; handleKeyPress compares it with currentKey, which still holds
        // the previously consumed key.
        lastKey = key;
        switch(key) 
        {
                      case Canvas.KEY_NUM8:
                           {
							char[] temp = new char[]{'t','u','v','8'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
                      case Canvas.KEY_NUM7:
                      
                        {
							char[] temp = new char[]{'p','q','r','s','7'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
                        case Canvas.KEY_NUM9: 
                       {
							char[] temp = new char[]{'w','x','y','z','9'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
                       // Key 1 alternates between 1 and 0; key 0 itself falls to default and is
                       // not consumed.
                       case Canvas.KEY_NUM1: 
                        {
							char[] temp = new char[]{'1','0'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
                       case Canvas.KEY_NUM2: 
                                 {
							char[] temp = new char[]{'a','b','c','2'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
                       case Canvas.KEY_NUM3: 
                         {
							char[] temp = new char[]{'d','e','f','3'}; 
                            handleKeyPress( temp,temp.length);
                            break;
                            }
                       case Canvas.KEY_NUM4: 
                            {
							char[] temp = new char[]{'g','h','i','4'}; 
                            handleKeyPress( temp,temp.length);
                            break;
                            }
                       case Canvas.KEY_NUM5: 
                        {
							char[] temp = new char[]{'j','k','l','5'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
                       case Canvas.KEY_NUM6:  
                          {
							char[] temp = new char[]{'m','n','o','6'}; 
                            handleKeyPress( temp,temp.length );
                            break;
                            }
             case -5:
             case -6:
            	if ( new String( text ).endsWith( "" ) ) {

                 if( SoundPlayer.soundEnabled )
            		 screen.sound.playSound( (byte)0 );

            		return false;
            	}
                
             // While a symbol is being composed, this code is consumed without deleting anything.
             case -8:

            	if( (!repeating) && (!backspace() ) ) { //if backspace deleted nothing, exit
            		return false;
            	}
            	break;

             case -4: 

            	if( !repeating ) { //don't allow cursor movement when the symbol's not fully entered
            		moveCursorRight();
            	}
     
            	break;

             case -3:

            	if( !repeating ) { //don't allow cursor movement when the symbol's not fully entered
            		moveCursorLeft();
            	}
     
            	break;

             // Returning false hands the code back to the caller.
             default:
                return false;

        }
    currentKey = key;
        return true;
    }


/**
 * Called once per paint: after five quiet ticks, the sixth commits the composed symbol and moves
 * the cursor past it; each press of the same key restarts the count.
 */
private void tickRepeat() 
	{
		if( repeating )
		{
			
		
		int repeatDelay = 5;
			
			if( repeatCount < repeatDelay ) 
			{
				repeatCount++;
			} 
			else 
			{
				
				repeatCount = 0;
				repeating = false;
				extendCursor();
			}
		}
}



/**
 * Toggles cursor visibility on every fourth call, so it stays in each state for four paints.
 */
private void tickBlink() 
	{
		
		int blinkDelay;
		
		
		blinkDelay = 3;
		
		
		if( blinkTimer < blinkDelay ) 
		{
			blinkTimer++;
		} 
		else 
		{
			
			blinkTimer = 0;
			
			cursorVisible = !cursorVisible;
		}
	}



/**
 * Advances the cursor unless it is already at maxLength, and reports whether it moved.
 */
private boolean extendCursor() 
	{
		if( cursor <  style.maxLength)
		{
			cursor++;
			return true;
		} 
		else 
		{
			return false;
		}
	}



/**
 * Deletes the character before the cursor by shifting the tail left one slot, then recomputes
 * length and steps the cursor back; returns false at position 0 so the caller can hand the key on.
 */
private boolean backspace() 
	{
		int i = 0;
		if( cursor > 0 )
		{

			int end = 0;
			
			for( ; text[ i ] != '\0'; i++ ) 
			{
			}
			end = i;
			
			for( i = cursor - 1; i <= end; i++ )
			{
				
				text[ i ] = text[ i + 1 ];
			}
			
			
			text[ text.length - 1 ] = '\0';
			
			for( i = 0; text[ i ] != '\0'; i++ )
			{
			}
			
			length = i;

			moveCursorLeft();
			return true;
		} 
		else 
		{
			return false;
		}
	} 


/**
 * Removes the character at the cursor itself, which lets a composed symbol be swapped; the cursor
 * stays put.
 */
private void deleteCharAtCursor() 
	{

		try{

		int index = 0;
		int i;
		
		index = cursor;
		
		if (cursor > 0){index =cursor;} else {index = 0;}
		 // Shift the existing characters starting at the insertion point back by one position.
			for (i=index;i<text.length-1;i++)
			{
				text[i] = text[i+1];
			}

		text[text.length-1] = '\0';

		for( i = 0; text[ i ] != '\0'; i++ ) {
		}
		length = i;

		}catch(Exception e){}
	}

	
private void moveCursorRight() 
	{

		if( cursor <  length) 
		{
			cursor++;
		}
	}


	
private void moveCursorLeft() 
	{

		if(cursor > 0)	
		{
			cursor--;
		}
	}
/**
 * A first press inserts the group's first symbol, the same key again replaces it with the next
 * one, and a different key commits the current symbol and starts a new one.
 */
private void handleKeyPress(char[] chars,int arrLength ) 
	{
		char c = '\0';


		 char []tempStr  = new char[15];
    
	 if (!repeating)
	 {
		 if( ( length ) <  style.maxLength )
		 { 
			 
			repeatCount = 0 ;
            
			charIndex = 0;
		
			if ((chars[charIndex] >= '0' ) && (chars[charIndex] <= '9' ))
			{
				c = (chars[charIndex]);
			}
			else
			{ 
				// Subtracting 32 turns a lowercase ASCII letter into its capital, so a first press
				// of key 2 shows 'A'; digits are kept.
				c=(char)(chars[charIndex] - 32);
			}
		
			charIndex++;
			repeating = true;

			// insertCharAt rebuilds text from this copy, so the copy must be taken before each
			// insert.
			for( int iLoop = 0; iLoop < (text.length - 1); iLoop++ ) 
			{
			    tempStr[ iLoop ] = text[ iLoop ];
			}

			tempStr[ text.length - 1 ] = '\0';
				
		    
		    insertCharAt( tempStr, text, c, cursor);
			
		    int end = 0;
			for( end = 0; text[ end ] != '\0'; end++ ) {
			}
			//update current length
			length = end;
		}
	 }  
	else
	{ 
			int end = 0;
		
			// currentKey still holds the previous consumed key, so equality means the same key was
			// pressed again.
			if (currentKey == lastKey) 
			{ 
		
			 repeatCount = 0;

			// After the last symbol of a group only the index resets, so the next press of that
			// key shows the first symbol again.
			if (charIndex < arrLength)
			{ 
				deleteCharAtCursor();
				 if ((chars[charIndex] >= '0' ) && (chars[charIndex] <= '9' ))
				{
					c = (chars[charIndex]);
				}
				else
				{ 
					c=(char)(chars[charIndex] - 32);
				}
				
					charIndex++; 

					for( int iLoop = 0; iLoop < (text.length - 1); iLoop++ ) 
					{
						tempStr[ iLoop ] = text[ iLoop ];
					}
					
					
					tempStr[ text.length - 1 ] = '\0';
					
					
					insertCharAt( tempStr, text, c, cursor );
					
					
					end = 0;
					for( end = 0; text[ end ] != '\0'; end++ ) 
					{
					}
					length = end;
				
			} 
			else 
			{
					
					charIndex = 0;
			} 
		}  
		else 
		{

			// A different key while composing: extendCursor commits the pending symbol before the
			// new one goes in at the new cursor.
			if( ( length ) <  style.maxLength ) 
			{
				extendCursor();

				repeatCount = 0;
				charIndex=0;

									
				// This path keeps letters lowercase unless upperCase is set; digits always pass
				// through.
				if ((chars[charIndex] >= '0' ) && (chars[charIndex] <= '9' ) || ( (chars[charIndex] >= 'a' ) && (chars[charIndex] <= 'z' )  && (!upperCase )) )
				{
					c = (chars[charIndex]);
				}
				else if ( upperCase)
				{ 
					c=(char)(chars[charIndex] - 32);
				}
					charIndex++; 
				repeating = true;

				
				for ( int iLoop = 0; iLoop < (text.length - 1); iLoop++ ) 
				{
					tempStr[ iLoop ] = text[ iLoop ];
				}
				
				
				tempStr[ text.length - 1 ] = '\0';
				
				
				insertCharAt( tempStr, text, c, cursor );
				
				
				end = 0;
				for( end = 0; text[ end ] != '\0'; end++ ) {
				}
				length = end;
			}
		}
	}
}



 
    /**
     * Rebuilds text from the copy in tempStr with c placed at index cursor; e.g. text "AB", cursor
     * 1 and c 'X' give "AXB" with a terminator at index 3.
     */
    private void insertCharAt (char[] tempStr,char[] text, char c, int cursor )
     {
	            int end = 0;
	            for(end=0;text[end]!='\0';end++){}
	            int i,j;

		            try{

						
							for (j=0; j<text.length-1; j++)
							{ 
							    text[j] = '\0';
							} 
					
								text[text.length-1]= '\0'; 

							for (i=0,j=0;i<=end;)
							{ 
								if (j==cursor)
								{ 
								     text[j] = c; 
								} 
								else 
								{ 
								     text[j] = tempStr[i]; 
								     i++; 
								}
							    j++; 
							} 


							text[end+1]='\0'; 
							
					}catch(Exception e){}

    }
    /**
     * Arrays of 15 or more characters are ignored; shorter ones are copied, cut at maxLength, and
     * the cursor is placed at the end, so 10 characters with maxLength 8 give length 8 and cursor
     * 8.
     */
    public final void setText(char[] chars)
     {
       int len = chars.length;
       int i;
       if(len < 15)
        {
        	text = new char[15];
        	for(i=0;i<chars.length;i++)
            	{
                	text[i]=chars[i];
            	}
            text[chars.length]='\0';
            if(len > style.maxLength)
                text[style.maxLength]='\0';
            i=0;
            while(text[i]!='\0'){i++;}
            length = i;
            cursor = length;
        }
    }
    
    public final void paint( Graphics g, int textColor )
     {
        try{
        	
    	
		int fontHeight =0;

		Rect textRect = new Rect();

		char[] tempStr = new char[15];
    

		textRect.x = style.area.x;
		textRect.y = style.area.y;
		textRect.width = style.area.width;
		textRect.height = style.area.height;
	
		
				g.setColor( style.outlineColor );
		
		
				g.drawRect( style.area.x, style.area.y, style.area.width, style.area.height );
		
			

			
			g.setColor( textColor );
		
		
				screen.drawText( g, new String(text), ( textRect.x + 5 ), ( textRect.y + 7 ), (byte)1 );

			
			if( cursorVisible ) 
			{
			
			
				int i;
				for( i = 0; i < cursor; i++ ) 
				{
					tempStr[ i ] = text[ i ];
				}
				tempStr[ i ] = '\0';

				

				 // 10 serves as a per-character width when placing the cursor.
				 fontHeight = 10;
				int cursorX = cursor + i*fontHeight;
					cursorX += 4; 
			
			
				// Only bounds.y, width and height reach the drawing; the cursor is drawn 5 +
				// cursor*10 pixels right of the box, e.g. at x 45 for a box at 10 with cursor 3.
				bounds.set( style.area.x + cursorX, style.area.y + 3, 1, 14 );
		        
					g.setColor( style.cursorColor ); 
		            g.drawRect( ( textRect.x + 5 + (cursor*fontHeight)), bounds.y, bounds.width, bounds.height );	
				}
			
			g.setColor( textColor );
			String symbols = "ABC";
			
	 		g.drawString( symbols, textRect.width-30, textRect.y, Graphics.LEFT | Graphics.TOP );

    
        }catch( Exception e ){

		}
        // Outside the try, so both timers advance on every paint even when drawing throws.
        tickBlink();
        tickRepeat();
    }
  }
