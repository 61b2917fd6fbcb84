/*
 * Shows the final score and lets the player type a name of up to eight characters in a TextField2.
 * Keys go to the field first. Codes it does not consume either submit the trimmed name to the
 * canvas or cancel; both paths then call layoutPanels and set state 4.
 */
import javax.microedition.lcdui.Graphics;

public final class NameEntryScreen
{
    public TextField2 textField;
    public GameCanvas display;
    
    public NameEntryScreen(GameCanvas display)
     {
        this.display = display;
    	textField =  new TextField2(display);
    	PlayerStats style = new PlayerStats();
        style.area.width = 220;
        // Centred in both axes: (240-220)/2 = 10 and (320-20)/2 = 150.
        style.area.x = (240-style.area.width)/2;
        style.area.height = 20;
        style.area.y = (320-style.area.height)/2;
        style.maxLength=8;
        style.cursorColor = 0x65abcd;
        style.outlineColor = 0x65abcd;
        style.coins =0x0;
        style.cursorColor=0xffffff;
        // Must run before setText below, since setText truncates to the maxLength copied here.
        textField.copyStyle(style);
        

        // Prefills the field with the stored last name so it can be submitted without retyping.
        if(!ScoreStore.lastName.equals(""))
            textField.setText(ScoreStore.lastName.toCharArray());


    }
    
    public final void onKey( int code )
     {

        // -8 reaches the switch only when the field is not composing a symbol and its cursor is at
        // 0, so pressing it at the start of the field cancels.
        if(textField.handleKey(code)) return;
        
        switch(code)
         {
             case -5: 
             case -6:
                display.addScore(new String(textField.text).trim());
                display.layoutPanels();
                display.state = 4;
                
                break;
                
             case -7: 
             case -8:
                display.layoutPanels();
                display.state = 4;

                if( SoundPlayer.soundEnabled )
            		 display.sound.playSound( (byte)0 );
                
                break;
        }
    }
    
    public final void paint(Graphics g)
     {
        try{

        	String str = "Score : "+GameMidlet.totalScore;
         	// Centres assuming 5 pixels per character; "Enter Your Name" (15 characters) starts at
         	// (240-75)/2 = 82.
         	display.drawText( g,str,((240-(((str.length())*5)))/2),120,(byte)0 );
         str = "Enter Your Name";
         	display.drawText( g,str,((240-(((str.length())*5)))/2),135,(byte)0 );
        	textField.paint(g,0x797979);
        	str = "Submit";
        	display.drawText( g,str,2,307,(byte)0 );
        	str = "Cancel";
        	display.drawText( g,str,190,307,(byte)0 );

        }catch( Exception e ){

		}
        
    }
}
