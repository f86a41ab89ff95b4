/*
 * Plays back an alert's movie clip. The constructor creates a MovieLoader, which downloads frames
 * in its own thread, and starts a playback thread that takes the next frame every 500 ms and
 * repaints. paint draws the current frame with either the loader's status or the frame number, and
 * when the loader reports the end it sets atEnd, which ends the playback loop, and offers Replay.
 * Replay rewinds the loader and, if playback has stopped, starts a new playback thread; Back stops
 * the loader and returns.
 */
package unnamed;

import PeldaVio.SecurityAlert;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a movie clip on the screen.
 */
public final class MovieCanvas extends Canvas
  implements Runnable, CommandListener
{
    private Image currentFrame;
    private MovieLoader loader;
    /**
     * Shared between the UI and playback threads: atEnd ends the run loop, and playing tells
     * commandAction whether a playback thread is still running.
     */
    private volatile boolean atEnd, playing;
    private Displayable returnScreen;

    private Command backCommand = new Command(
        "Back", Command.BACK, 0);
    private Command replayCommand = new Command(
        "Replay", Command.SCREEN, 1);

    public MovieCanvas(SecurityAlert alert, Displayable returnScreen)
    {
        this.returnScreen = returnScreen;
        addCommand(backCommand);
        setCommandListener(this);
        loader = new MovieLoader(alert);
        new Thread(this).start();
        LoginScreen.switchTo(this);
    }

    public final void paint(Graphics g)
    {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int xStart = g.getClipX();
        int yStart = g.getClipY();

        g.setColor(0x0);
        g.fillRect(0, 0, width, height);
        String message = loader.status;
        if (currentFrame != null)
        {
            g.drawImage(currentFrame,
                width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            // frameIndex has already moved past the frame shown, so the first frame reads "Frame
            // 1".
            message = "Frame " + loader.frameIndex;
        }
        if (loader.isAtEnd())
        {
            atEnd = true;
            playing = false;
            message = "End of movie";
            // Removing first keeps Replay from being listed twice, since this branch runs on every
            // paint after the end.
            removeCommand(replayCommand);
            addCommand(replayCommand);
        }

        Font font = g.getFont();
        g.setColor(0xFFFFFF);
        g.drawString(message, xStart + 5 + (font.stringWidth(message) / 2),
           yStart + font.getBaselinePosition(),
           Graphics.BASELINE | Graphics.HCENTER);

        g.drawString("Live stream",
            xStart + 5, height, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == backCommand)
        {
            loader.stop();
            atEnd = true;
            LoginScreen.switchTo(returnScreen);
        }
        else if (cmd == replayCommand)
        {
            loader.rewind();
            // A running playback thread simply continues from the rewound index, so only a stopped
            // one needs restarting.
            if (!playing)
            {
                atEnd = false;
                new Thread(this).start();
            }
        }
    }

    public final void run()
    {
        String lastStatus = loader.status;
        while(!atEnd)
        {
            playing = true;
            if (loader.error == null)
            {
                try
                {
                    byte[] data = loader.nextFrame();
                    if (data != null)
                    {
                        currentFrame = Image.createImage(data, 0, data.length);
                        repaint();
                    }
                    else
                    {
                        // Repaint only if the status text changes
                        if (!loader.status.equals(lastStatus))
                        {
                            repaint();
                        }
                    }
                    // Gives about two frames per second.
                    Thread.sleep(500);
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                    // Stops both the playback loop and the loader; the alert then leads to the
                    // return screen.
                    atEnd = true;
                    loader.stop();
                    LoginScreen.showAlert(
                        "Sorry, an error occured reading from the movie stream",
                        returnScreen);
                }
            }
            else
            {
                // The loader's own failure is reported and this thread ends here.
                LoginScreen.showAlert(
                    loader.error.getMessage(), returnScreen);
                return;
            }
        }
        playing = false;
    }
}
