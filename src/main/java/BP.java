/*
 * The MIDlet. The first startApp creates the canvas, which starts its own loop thread; a later
 * startApp is a resume after pauseApp and hands over to the canvas's pauseGame. Each makes the
 * canvas current, so it is shown (showNotify) again after every resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BP extends MIDlet
{

    private GameHost canvas;

    protected void startApp()
    {
        if(canvas == null)
            canvas = new GameHost(this);
        else
            canvas.pauseGame();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
