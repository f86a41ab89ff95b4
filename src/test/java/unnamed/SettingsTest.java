/*
 * An earlier run sets Alarm and Alerts to their second entries and the refresh to one minute, and
 * both tests work the app restarted on that store. One checks that the settings form keeps 1 when
 * 0 or nothing is entered, and that with Alerts off a new alert only raises the menu's count; the
 * other opens Help, About and the data usage entry.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest extends AppDriver
{
    @BeforeClass
    public static void changeSettingsAndStartAgain() throws Exception
    {
        // Values typed into choices are indexes, so "1" picks each choice's second entry, Off as
        // the form later shows.
        startAgainAfter(new String[] { "select:Settings", "wait:Refresh (mins)=", "type:Alarm=1", "type:Alerts=1",
            "type:Refresh (mins)=1", "select:Back", "wait:Refresh - 1 minute", "select:Exit" });
    }

    @Test
    public void settingsKeptAcrossStartsAndFollowedByMenu() throws Exception
    {
        waitFor("Alarm - Off|Refresh - 1 minute");
        open(3);
        waitFor("Alarm=Off|Alerts=Off|Refresh (mins)=1");
        type("Refresh (mins)", "0");
        select("Back");
        waitFor("Refresh - 1 minute");
        open(3);
        waitFor("Refresh (mins)=1");
        type("Refresh (mins)", "");
        select("Back");
        waitFor("Refresh - 1 minute");
        assertTrue(SettingsStore.get(SettingsStore.keyRf).equals("1"));

        // the next poll counts a stopped webcam out; with Alerts Off a new alert opens no viewer, and the count still grows
        open(0);
        waitFor("Status=Online");
        select("Stop cam");
        waitFor("Status=OffLine");
        select("Back");
        raiseAlert("Garden");
        // "Cameras - 1/2" counts the stopped webcam out after the next poll, which the one-minute
        // refresh brings within the wait limit.
        waitFor("Cameras - 1/2|Alerts - 1");
        assertTrue(current() instanceof List);
    }

    @Test
    public void helpAboutAndDataUsageFromMenu() throws Exception
    {
        waitFor("Cameras - 2/2");
        select("Help");
        waitFor("Help|Overview:");
        select("Back");
        waitFor("Cameras - 2/2");
        select("About");
        waitFor("|Vendor:=Example Home Security|Application:=CamLink|Version:=1.0.0");
        select("Back");
        waitFor("Cameras - 2/2");
        open(4);
        // matches() must cover the whole screen string, hence the leading .* before the data usage
        // entry.
        assertTrue(waitFor("Data usage - ").matches(".*Data usage - [0-9]+ (bytes|KB|MB)"));
        select("OK");
        waitFor("Cameras - 2/2");
    }
}
