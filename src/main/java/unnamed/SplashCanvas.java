package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Displays the initial splash screen for the iNowCU application.
 *
 */
public final class SplashCanvas extends Canvas implements Runnable
{
    private LoginScreen listener;
    private long delay;

    /**
     * Loaded once, when the class loads. It stays null if the resource cannot be read.
     */
    public static Image splash;
    static
    {
        try
        {
            splash = Image.createImage("/icons/splash.png");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Set to request full-screen mode on the next paint. paint clears it, so this is tried only
     * once.
     */
    public boolean fullScreen = false;

    /**
     * Records the clip width of the first paint. MovieLoader sends it as the frame width it wants.
     */
    public static int width;

    /**
     * Starts a background thread and calls back the specified
     * listener when the delay has expired.
     *
     * @param listener <code>LoginScreen</code>. The listener to call back.
     * @param delay <code>long</code>. The delay before the start login phase
     * is initiated.
     */
    public void start(LoginScreen listener, long delay)
    {
        this.listener = listener;
        this.delay = delay;
        new Thread(this).start();
    }

    public final void run()
    {
        // An interrupted sleep is ignored, and the login still starts.
        try { Thread.sleep(delay); } catch(Throwable t) {}
        listener.startLogin();
    }

    public final void paint(Graphics g)
    {
        if (width == 0)
        {
            width = g.getClipWidth();
        }
        if (fullScreen)
        {
            fullScreen = false;
            try
            {
                // Switching mode changes the canvas size. A fresh repaint then draws with the new
                // clip, and Throwable also catches the error raised on devices without this
                // method.
                setFullScreenMode(true);
                repaint();
                return;
            }
            catch(Throwable t)
            {
                // Not supported
            }
        }
        int height = g.getClipHeight();
        // This local width hides the static one, which keeps only the first value.
        int width = g.getClipWidth();
        int startx = g.getClipX();
        int starty = g.getClipY();
        g.setColor(0xFFFFFF);
        g.fillRect(startx, starty, width, height);
        g.drawImage(splash,
            width / 2, height / 2,
            Graphics.HCENTER | Graphics.VCENTER);
    }

} // SplashCanvas
