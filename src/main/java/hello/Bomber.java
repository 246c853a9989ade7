/*
 * MIDlet entry point that builds the game canvas and starts its loop at construction, shows it and
 * requests a repaint on each start, and pauses the game on pause or destroy.
 */
package hello;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Bomber extends MIDlet
{
    private GameCanvas mainCanvas;
    
    public Bomber()
    {
		new ImageLoader();
		
        mainCanvas = new GameCanvas(this);
        mainCanvas.startLoop();
    }

    public void startApp()
    {
        Display.getDisplay(this).setCurrent(mainCanvas);
        mainCanvas.requestRepaint();
    }
    
    public void pauseApp()
    {
    	mainCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional)
    {
    	mainCanvas.pauseGame();
    }

    public void quit()
    {
        // notifyDestroyed does not call destroyApp, so quit runs it first to pause the game.
        destroyApp(true);
        notifyDestroyed();
    }
}
