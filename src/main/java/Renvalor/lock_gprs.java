package Renvalor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDletStateChangeException;

// The MIDlet in front of the game: it starts the game only when the licence server answers OK.
public class lock_gprs extends MainMidlet {

	private boolean asked = false;

	public void startApp() throws MIDletStateChangeException
	{
		// paused is MainMidlet's "already initialised" guard: a started game resumes
		if (paused)
		{
			super.startApp();
		}
		else if (!asked)
		{
			asked = true;
			show("LİSANS", "SUNUCUYA BAĞLANILIYOR...");
			new connect(this, getAppProperty("ID"));
		}
	}

	public void proccessMsg(String msg)
	{
		if ("OK".equals(msg.trim()))
		{
			try
			{
				super.startApp();
			}
			catch (MIDletStateChangeException e) {}
		}
		else
		{
			show("LİSANS", msg);
		}
	}

	public void errorScreen()
	{
		show("HATA", "BAĞLANTI KURULAMADI!");
	}

	private void show(String title, String text)
	{
		Form form = new Form(title);
		form.append(text);
		Display.getDisplay(this).setCurrent(form);
	}
}
