/*
 * Builds two read-only forms, an About page from the application descriptor properties and a fixed
 * Help page, and shows either through LoginScreen.switchTo. Each show method records the screen to
 * return to before building its form, and the single Back command on either form returns there
 * through commandAction.
 */
package unnamed;

import com.aldelin.security.SecurityCam;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public final class InfoScreen implements CommandListener
{
    /**
     * Overwritten by each showAbout or showHelp call, so Back returns to the screen given in the
     * latest call.
     */
    private Displayable returnScreen;
    /**
     * One command instance serves both forms; commandAction does not check which command fired.
     */
    private Command backCommand = new Command("Back", Command.BACK, 0);

    /**
     * Each call gives a fresh instance with no return screen until a show method runs.
     */
    public static InfoScreen create()
    {
        return new InfoScreen();
    }

    public final void showAbout(Displayable returnScreen)
    {
        this.returnScreen = returnScreen;

        // Read the application properties
        MIDlet midlet = SecurityCam.getMidlet();

        // Vendor, name and version are appended whatever they hold, while description and website
        // below appear only when set.
        String vendor = midlet.getAppProperty("MIDlet-Vendor");
        String name = midlet.getAppProperty("MIDlet-Name");
        String version = midlet.getAppProperty("MIDlet-Version");

        // Create the form
        Form form = new Form("About");

        StringItem item = new StringItem("Vendor:", vendor);
        // Puts a line break after each item so the labelled values stack vertically.
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        item = new StringItem("Application:", name);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        item = new StringItem("Version:", version);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        String description = midlet.
            getAppProperty("MIDlet-Description");
        // MIDlet-Description is optional in a descriptor, so the item is skipped when
        // getAppProperty returns null.
        if (description != null)
        {
            item = new StringItem("Description:", description);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(item);
        }
        String urlInfo = midlet.
            getAppProperty("MIDlet-Info-URL");
        // The same rule applies to MIDlet-Info-URL.
        if (urlInfo != null)
        {
            item = new StringItem("Website:", urlInfo);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            form.append(item);
        }

        item = new StringItem("Contact:", "contact@vendor.example");
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        // Listener and command are attached before the form is shown, so Back works as soon as it
        // appears.
        form.setCommandListener(this);
        form.addCommand(backCommand);
        LoginScreen.switchTo(form);
    }

    public final void showHelp(Displayable returnScreen)
    {
        this.returnScreen = returnScreen;

        // Create the form
        Form form = new Form(LoginScreen.appTitle + " - Help");

        String help = "iNowCU allows you to receive alerts " +
            "and connect to your home webcams";
        // Each help topic is one labelled StringItem followed by a line break, built the same way
        // as the About items.
        StringItem item = new StringItem("Overview:", help);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        help = "Enter the same user name and password you " +
            "used to setup the iNowCU on your PC";
        item = new StringItem("Login", help);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        help = "The Main Menu shows you which webcams are online, " +
            "how many alerts have been detected and how much data has been used.";
        item = new StringItem("Main Menu:", help);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        help = "To configure and connect to a webcam select Cameras from the main menu";
        item = new StringItem("Cameras:", help);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        help = "Select this item to view alerts. " +
            "Use the Left and Right arrow keys to nagivate the alert history. " +
            "Optionally select Movie Clip to download the " +
            "and view what happened before and after the alert.";
        item = new StringItem("Alerts:", help);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        help = "Select the settings menu item to configure how frequently " +
            "the application checks for alerts";
        item = new StringItem("Settings menu", help);
        item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);

        form.setCommandListener(this);
        form.addCommand(backCommand);
        LoginScreen.switchTo(form);
    }

    /**
     * Both forms carry only Back, so any command returns to the recorded screen.
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        // Return to the previous screen
        LoginScreen.switchTo(returnScreen);
    }
}
