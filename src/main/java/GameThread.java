/*
 * The canvas's loop: one tick runs the splash (state 0), one start-up stage (state 1) or the
 * latched input and per-tick update of menus and play (states 2 and 3), then repaints and sleeps
 * the rest of the tick. When GameHost.running is cleared it opens the chosen link, if any, and
 * ends the MIDlet.
 */
public class GameThread extends Thread
{

    private GameHost host;

    /**
     * Set once update has run for the latched press, so a held key acts once per press.
     */
    private boolean pressHandled = false;

    public GameThread(GameHost host)
    {
        this.host = host;
    }

    public void run()
    {
        while(GameHost.running)
        {
            long start = System.currentTimeMillis();
            if(GameHost.gameState == 0)
            {
                if(start - GameHost.lastStateTime >= GameHost.spriteHeaders[GameHost.screenId])
                {
                    GameHost.lastStateTime = start;
                    if(++GameHost.screenId >= GameHost.spriteCount)
                    {
                        GameHost.unloadSplash();
                        GameHost.changeState((byte)1);
                    }
                }
            } else
            if(GameHost.gameState == 1)
            {
                GameHost.loadStep(GameHost.loadingProgress);
                if(++GameHost.loadingProgress >= 10)
                    GameHost.changeState((byte)2);
            } else
            if(GameHost.gameState == 2 || GameHost.gameState == 3)
            {
                if(!GameHost.keyPressFlag)
                    pressHandled = false;
                else
                if(!pressHandled)
                {
                    pressHandled = true;
                    host.update();
                }
                host.updateTick();
                if(GameHost.keyReleaseFlag)
                {
                    GameHost.onActionReleased();
                    GameHost.keyPressFlag = false;
                    GameHost.keyReleaseFlag = false;
                    pressHandled = false;
                }
            }
            host.repaint();
            host.serviceRepaints();
            long tick = GameHost.frameDelays != null ? GameHost.frameDelays[0] : 50;
            long rest = tick - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch(InterruptedException e) { }
        }
        if(GameHost.wapRequested)
        {
            try
            {
                GameHost.midlet.platformRequest(GameHost.wapUrls[GameHost.selectedUrlIndex]);
            }
            catch(Exception e) { }
        }
        GameHost.midlet.notifyDestroyed();
    }
}
