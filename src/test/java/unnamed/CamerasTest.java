/*
 * Logs in, then on the first menu entry's form switches to the Garden webcam, uploads new
 * settings, stops and starts it, and streams it live, checking through the service's log and the
 * app's camera list that each change arrived. It then ends one stream with a damaged frame and
 * another by killing the service, each time waiting until no CameraCanvas or StreamBuffer thread
 * runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import PeldaVio.SecurityCam;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CamerasTest extends AppDriver
{
    @Test
    public void setUpStopStartAndWatchWebcam() throws Exception
    {
        login(null, "secret");
        waitFor("Cameras - 2/2");
        open(0);
        waitFor("Webcams=Front door|Sensitivity=5|Alert delay=10|Status=Online");
        // The value "1" picks the second choice, Garden.
        type("Webcams", "1");
        waitFor("Webcams=Garden|Sensitivity=3|Alert delay=20|Status=Online");

        // An empty sensitivity fails number parsing; the alert shows that error, and no upload
        // (the service's command 13) is sent.
        type("Sensitivity", "");
        select("Upload changes");
        waitFor("For input string");
        select("OK");
        waitFor("Webcams=Garden");
        assertFalse(logged("command 13"));
        type("Sensitivity", "4");
        type("Alert delay", "25");
        select("Upload changes");
        waitUntil("upload", new Check() { boolean ok() { return logged("command 13"); } });
        // Element 1 of the app's camera list is Garden, the account's second webcam.
        SecurityCam garden = (SecurityCam)SecurityService.getCameras(ServiceTask.accountId).elementAt(1);
        assertEquals(4, garden.sensitivity);
        assertEquals(25, garden.alertDelay);

        waitFor("Webcams=Garden");
        select("Stop cam");
        waitFor("Status=OffLine");
        waitUntil("Start cam alone", new Check() { boolean ok() throws Exception {
            // indexOf above 0 finds a label, since commands() puts '|' before each one; the other
            // two labels must be absent.
            return commands().indexOf("Start cam") > 0 && commands().indexOf("Stop cam") < 0 && commands().indexOf("Connect") < 0; } });
        assertFalse(((SecurityCam)SecurityService.getCameras(ServiceTask.accountId).elementAt(1)).enabled);
        select("Start cam");
        waitFor("Status=Online");
        waitUntil("Stop cam and Connect", new Check() { boolean ok() throws Exception {
            return commands().indexOf("Stop cam") > 0 && commands().indexOf("Connect") > 0 && commands().indexOf("Start cam") < 0; } });

        select("Connect");
        waitFor("Connecting...");
        waitFor("Garden|Live stream");
        final Image first = (Image)drawn.elementAt(0);
        // Each new frame comes with a new image object, so a changed reference in drawn shows that
        // the stream moves.
        waitUntil("next frame", new Check() { boolean ok() { screen(); return drawn.elementAt(0) != first; } });
        select("Back");
        waitFor("Webcams=Garden");
        waitUntil("stream closed", new Check() { boolean ok() { return logged("stream closed on Garden"); } });
        Check ended = new Check() { boolean ok() { return !running("CameraCanvas") && !running("StreamBuffer"); } };
        waitUntil("stream threads ended", ended);

        // a damaged frame ends the stream with an alert, and its threads end
        select("Connect");
        waitFor("Garden|Live stream");
        damageFrame("buffer");
        waitUntil("alert", new Check() { boolean ok() { return current() instanceof Alert; } });
        select("OK");
        waitFor("Webcams=Garden");
        waitUntil("stream threads ended", ended);
        select("Back");
        waitFor("Cameras - 2/2");

        // the service goes away while a stream plays: the error is shown, and the stream stops asking
        open(0);
        waitFor("Webcams=Front door");
        select("Connect");
        waitFor("Front door|Live stream");
        // Killing the service process mid-stream makes the next frame request fail.
        stub.destroy();
        waitUntil("alert", new Check() { boolean ok() { return current() instanceof Alert; } });
        waitUntil("stream threads ended", ended);
    }
}
