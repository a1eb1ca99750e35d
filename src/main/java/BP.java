/*
 * The MIDlet. The first startApp creates the canvas, which starts its own loop thread, and shows
 * it; a later startApp is a resume after pauseApp, and hands over to the canvas's pauseGame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BP extends MIDlet
{

    private GameHost canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameHost(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else
        {
            canvas.pauseGame();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
