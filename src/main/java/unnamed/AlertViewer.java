/*
 * Shows one alert at a time from a shared list. paint decodes the selected alert's image payload,
 * looks up its camera name and draws both with the alert's time, while keyPressed moves the index
 * through the list with wrap-around and repaints. The viewer is its own command listener: Back
 * returns to the main menu, Movie clip hands the selected alert to a new MovieCanvas, and Help
 * shows a hint that returns here.
 */
package unnamed;

import PeldaVio.SecurityAlert;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Displays the most recent alerts received from the
 * security service.
 *
 */
public final class AlertViewer extends Canvas
  implements CommandListener
{
    /**
     * Read by index in paint and commandAction; it must hold at least one alert, since elementAt
     * throws on an empty vector.
     */
    private Vector alerts;
    /**
     * Keyed by Integer wrappers of camera keys; the looked-up name is drawn as is, so each alert's
     * camera key needs an entry.
     */
    private Hashtable cameraNames;
    /**
     * Kept within 0 to alerts.size() - 1 by keyPressed.
     */
    private int index = 0;

    private Command backCommand = new Command(
        "Back", Command.BACK, 0);
    private Command movieCommand = new Command(
        "Movie clip", Command.SCREEN, 1);
    private Command helpCommand = new Command(
        "Help", Command.SCREEN, 2);

    /**
     * Indexed by Calendar.MONTH, which counts from 0 for January, so the twelve entries must stay
     * in calendar order.
     */
    private static String[] monthNames = {
        "Jan", "Feb", "Mar", "Apr",
        "May", "Jun", "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"
    };

    /**
     * Creates a new alert viewer.
     *
     * @param alerts <code>Vector</code>. The collection of alerts.
     */
    public AlertViewer(Vector alerts, Hashtable cameraNames)
    {
        this.alerts = alerts;
        this.cameraNames = cameraNames;
        addCommand(backCommand);
        addCommand(movieCommand);
        addCommand(helpCommand);
        setCommandListener(this);
    }

    public final void paint(Graphics g)
    {
        // Paint the background
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int xStart = g.getClipX();
        int yStart = g.getClipY();
        g.setColor(0x0);
        g.fillRect(0, 0, width, height);

        SecurityAlert alert = (SecurityAlert)alerts.elementAt(index);
        Image image = Image.createImage(
            alert.payload, 0, alert.payload.length);
        String cameraName = (String)cameraNames.get(new Integer(alert.cameraKey));
        Calendar cal = Calendar.getInstance();
        // The stored timestamp is divided by 10000 before Date takes it as milliseconds.
        cal.setTime(new Date(alert.timestamp / 10000));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Pads single digits, so 9:05 shows as 09:05.
        String hourStr = (hour < 10 ? "0" : "") + hour;
        int min = cal.get(Calendar.MINUTE);
        String minStr = (min < 10 ? "0" : "") + min;
        String message = " " + hourStr + ":" + minStr +
            " (" + cal.get(Calendar.DAY_OF_MONTH) + "-" +
            monthNames[cal.get(Calendar.MONTH)] + "-" +
            (cal.get(Calendar.YEAR) - 1969) + ")";
        g.drawImage(image, width / 2, height / 2,
             Graphics.HCENTER | Graphics.VCENTER);

        Font font = g.getFont();
        g.setColor(0xFFFFFF);
        // HCENTER anchors the text's middle, so adding half its width puts the left edge 5 pixels
        // in; a 100-pixel string is anchored at xStart + 55.
        g.drawString(message, xStart + 5 + (font.stringWidth(message) / 2),
                yStart + font.getBaselinePosition(),
                Graphics.BASELINE | Graphics.HCENTER);
        g.drawString(cameraName, xStart + 5,
                height, Graphics.BOTTOM | Graphics.LEFT);

    }

    public final void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
        int keyAction = getGameAction(keyCode);
        // Move backwards in history
        if (keyAction == Canvas.LEFT)
        {
            index--;
            // Wraps to the last alert: with 3 alerts, LEFT from index 0 goes to 2.
            if (index < 0) index = alerts.size() - 1;
            repaint();
        }
        // Move forwards in history
        else if (keyAction == Canvas.RIGHT)
        {
            index++;
            // Wraps to the first alert: with 3 alerts, RIGHT from index 2 goes to 0.
            if (index >= alerts.size()) index = 0;
            repaint();
        }
    }

    /**
     * Handles a menu selection.
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        // Return to the previous screen (if any)
        if (cmd == backCommand)
        {
            MainMenu.showMenu();
            return;
        }

        if (cmd == movieCommand) // Play a movie
        {
            SecurityAlert alert = (SecurityAlert)alerts.elementAt(index);
            // The MovieCanvas switches the display to itself and comes back here through its own
            // Back command.
            new MovieCanvas(alert, this);            
        }

        // Display help for this screen
        if (cmd == helpCommand)
        {
            String help = "Use the Left & Right arrow keys to navigate through the alerts.";
            LoginScreen.showAlert(help, this);
        }
    }
}
