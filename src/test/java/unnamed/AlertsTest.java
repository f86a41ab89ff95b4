/*
 * Checks that alerts raised while the app polls open the alert viewer, that Left and Right step
 * between alerts, and that an alert's movie clip plays, replays and stops with an alert on a
 * damaged frame. The app is restarted from a stored account with a one-minute refresh, so each new
 * alert arrives within the 80-second limit of waitUntil.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AlertsTest extends AppDriver
{
    @Test
    public void newAlertsOpenViewerAndPlayTheirClip() throws Exception
    {
        startAgainAfter(new String[] { "select:Settings", "wait:Refresh (mins)=", "type:Refresh (mins)=1",
            "select:Back", "wait:Refresh - 1 minute", "select:Exit" });
        waitFor("Cameras - 2/2|Alerts|Alarm - On|Refresh - 1 minute");
        raiseAlert("Front door");
        // The service stamps each alert with the current millisecond and finds alerts and clips by
        // that stamp, so this pause keeps the two stamps apart.
        Thread.sleep(20L);
        raiseAlert("Garden");

        Calendar now = Calendar.getInstance();
        String date = "(" + now.get(Calendar.DAY_OF_MONTH) + "-" + new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" }[now.get(Calendar.MONTH)] + "-" + now.get(Calendar.YEAR) + ")";
        // The date is the unpadded day, the three-letter month picked by the zero-based
        // Calendar.MONTH, and the year; indexOf above 0 puts it somewhere after the viewer's
        // title.
        assertTrue(waitFor("|Garden").indexOf(date) > 0);
        assertTrue(current() instanceof AlertViewer && drawn.size() == 1);
        // Garden is the newest alert, so Left goes back to the older Front door alert.
        press(Canvas.LEFT);
        waitFor("|Front door");
        press(Canvas.RIGHT);
        waitFor("|Garden");
        select("Help");
        waitFor("Use the Left & Right arrow keys");
        select("OK");
        waitFor("|Garden");

        select("Movie clip");
        waitFor("End of movie");
        select("Replay");
        waitFor("Frame 3");
        waitFor("End of movie");
        select("Back");
        waitFor("|Garden");

        // a damaged frame stops the clip with an alert, and its player ends
        select("Movie clip");
        waitUntil("clip", new Check() { boolean ok() { return current() instanceof MovieCanvas; } });
        damageFrame("loader");
        waitFor("Sorry, an error occured reading from the movie stream");
        select("OK");
        waitFor("|Garden");
        waitUntil("player ended", new Check() { boolean ok() { return !running("MovieCanvas"); } });
        select("Back");
        waitFor("Alerts - 2");
        open(1);
        waitFor("|Garden");
        select("Back");
        waitFor("Alerts - 2");

        // a later alert comes at the next poll, and opens the viewer again
        raiseAlert("Front door");
        waitFor("|Front door");
        select("Back");
        waitFor("Alerts - 3");
    }
}
