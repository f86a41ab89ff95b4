/*
 * Shows a live camera feed. The constructor creates a StreamBuffer, which fetches frames in its
 * own thread, then starts a second thread that takes one frame from that buffer every 500 ms,
 * decodes it into the frame field and repaints. Until the first frame arrives, paint shows a
 * connecting message. The finished flag is shared between the UI thread and the polling thread;
 * setting it and stopping the buffer, on Back or on an error, ends both loops and the return
 * screen is shown.
 */
package unnamed;

import PeldaVio.SecurityCam;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays a live video stream.
 */
public final class CameraCanvas extends Canvas
  implements Runnable, CommandListener
{
    private Image frame;
    private StreamBuffer buffer;
    /**
     * Volatile because commandAction sets it on the UI thread while run reads it on the polling
     * thread.
     */
    private volatile boolean finished;
    private SecurityCam camera;
    private Displayable returnScreen;

    private Command backCommand = new Command(
        "Back", Command.BACK, 0);

    public CameraCanvas(
        SecurityCam camera, Displayable returnScreen)
    {
        this.camera = camera;
        this.returnScreen = returnScreen;
        addCommand(backCommand);
        setCommandListener(this);
        buffer = new StreamBuffer(camera.cameraKey);
        new Thread(this).start();
        // The polling thread is already running here; paint copes with frame still being null.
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
        if (frame != null)
        {
            g.drawImage(frame,
                width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

            Font font = g.getFont();
            g.setColor(0xFFFFFF);
            g.drawString(camera.cameraName, xStart + 5 +
                (font.stringWidth(camera.cameraName) / 2),
                yStart + font.getBaselinePosition(),
                Graphics.BASELINE | Graphics.HCENTER);

            g.drawString("Live stream",
                xStart + 5, height, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            g.setColor(0xFFFFFF);
            Font font = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            g.setFont(font);
            String message = "Connecting...";
            g.drawString(message, xStart + 5 +
                (font.stringWidth(message) / 2),
                yStart + font.getBaselinePosition(),
                Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    public final void run()
    {
        while(!finished)
        {
            if (buffer.error == null)
            {
                try
                {
                    byte[] data = buffer.nextFrame();
                    // nextFrame gives null while the buffer is empty, so the last decoded frame
                    // stays on screen.
                    if (data != null)
                    {
                        frame = Image.createImage(data, 0, data.length);
                        repaint();
                    }
                    // Paces display at about two frames per second, whatever rate the buffer fills
                    // at.
                    Thread.sleep(500);
                }
                catch(Throwable t)
                {
                    // Ends this loop and the buffer thread before telling the user, so no more
                    // frames are fetched.
                    finished = true;
                    buffer.stop();
                    LoginScreen.showAlert(t.getMessage(), returnScreen);
                }
            }
            else
            {
                LoginScreen.showAlert(
                    buffer.error.getMessage(), returnScreen);
                break;
            }
        }
    }

    public final void commandAction(Command cmd, Displayable disp)
    {
        // Only Back is added, so any command means leaving; the flag ends the polling loop and
        // stop ends the buffer thread.
        finished = true;
        buffer.stop();
        LoginScreen.switchTo(returnScreen);
    }
}
