/*
 * MIDlet entry point. The first startApp creates one GameCanvas, shows it and starts its thread.
 * Later calls only toggle the canvas's paused flag as the platform pauses and resumes.
 */
package Renvalor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

	public static GameCanvas canvas;
	public boolean paused;

	public MainMidlet() {
		paused = false;
	}

	public void initGame()
	{
		// Here paused only records that the game was started, so a resume does not build a second
		// canvas; init runs before the thread starts.
		if (!paused)
		{
			canvas = new GameCanvas();
			canvas.setMidlet(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.thread = new Thread(canvas);
			canvas.init();
			paused = true;
			try
			{
				canvas.thread.start();
			}
			catch (Exception e) {}
		}
	}

	public void startApp() throws MIDletStateChangeException
	{
		initGame();
		canvas.paused = false;
	}

	public void pauseApp()
	{
		canvas.paused = true;
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	public void quit()
	{
		try
		{
			destroyApp(true);
			notifyDestroyed();
		}
		catch (Exception e) {}
	}
}
