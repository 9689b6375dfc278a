/*
 * Runs the MIDlet lifecycle around one shared GameCanvas: the first startApp builds it, shows it
 * and starts its thread, later starts and pauses only resume or pause it, and destroy releases it.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftAND1 extends MIDlet
{
	    public static long seed = 305419896L;
    
	    public static GloftAND1 app;
	    public static GameCanvas game;
	    public static Display display = null;
	    public static Random random = new Random(System.currentTimeMillis());
	

  public GloftAND1()
  {
    System.gc();
    app = this;
  }

  public void startApp() {
	    // The Display is fetched once and cached in the static field for all later starts.
	    if (display == null) {
	      display = Display.getDisplay(this);
	    }
	    if (game == null)
	    {
	      game = new GameCanvas();
	      GameCanvas.onCreate();
	      GameCanvas.runFlags |= 1;
	      SpriteOps.tick = 0;
	      display.setCurrent(game);
	      game.resumeGame();
	      // Started only when game was null, so later startApp calls after a pause resume through
	      // resumeGame() instead of starting a second thread.
	      new Thread(game).start();
	    }
	    else
	    {
	      game.resumeGame();
	    }
	  }

  public void pauseApp()
  {
    if (game != null) {
      game.pauseGame();
    }
    notifyPaused();
  }

  public void destroyApp(boolean unconditional)
  {
    if (game != null)
    {
      game.releaseDisplay();
      // Clearing the static reference means any later startApp takes the creation branch again.
      game = null;
    }
    notifyDestroyed();
  }
}
