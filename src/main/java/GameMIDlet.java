/*
 * Sets up the game's lifecycle: the constructor records the instance in a static field and
 * preloads the background image, startApp creates the canvas once and shows it, and quit runs
 * cleanup before telling the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
extends MIDlet
{
    public static GameMIDlet midlet;
    public static MainCanvas canvas = null;

    public GameMIDlet()
    {
        GameMIDlet.midlet = this;

        try
        {
            MainCanvas.backgroundImage = Image.createImage("/l.png");
        }
        catch (Throwable t)
        {
            // The image stays unset if it cannot be loaded
        }
    }

    public void startApp()
    {
        // Later calls, such as a resume after pause, reuse the existing canvas and its state.
        if (GameMIDlet.canvas == null)
        {
            GameMIDlet.canvas = new MainCanvas();
        }
        Display.getDisplay(GameMIDlet.midlet).setCurrent(GameMIDlet.canvas);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        GameMIDlet.canvas.cleanup();
    }

    public static void quit()
    {
        // Cleanup goes through destroyApp before notifyDestroyed, since the static reference is
        // cleared afterwards.
        GameMIDlet.midlet.destroyApp(true);
        GameMIDlet.midlet.notifyDestroyed();
        GameMIDlet.midlet = null;
    }
}
