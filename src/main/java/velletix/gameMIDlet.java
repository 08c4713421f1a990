/*
 * MIDlet entry point. It keeps a static reference to itself so that shutdown can destroy and exit
 * from anywhere, and it shows a new GameScreen the first time it starts.
 */
package velletix;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {

    private static gameMIDlet instance;

    public gameMIDlet() 
    {
    	instance = this;
    	
    }

    public void startApp() 
    {
		// On resume the platform calls startApp again, and the running screen stays.
		if (Display.getDisplay(this).getCurrent() == null)
			setScreen(new GameScreen(this));
    }

    public void pauseApp()
    {

    }

    public void destroyApp(boolean unconditional) 
    {

    }

	/**
	 * Clears instance, so a second call throws NullPointerException.
	 */
	public static void shutdown() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void setScreen(Displayable screen) {
		Display.getDisplay(this).setCurrent(screen);
	}
}
