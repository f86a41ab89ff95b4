/*
 * Drives the app in MicroEmulator for the tests: startStub runs the camera service as a child
 * process whose output lines fill stubLog, startApp runs the MIDlet in this JVM, and select, type,
 * open and press work its screens. screen() turns the current screen into one '|'-separated
 * string, and waitFor and waitUntil poll it, or any Check, every 100 ms for up to 80 seconds.
 * startAgainAfter first works steps in a second JVM through main and earlierRun so that a file
 * record store is written, then starts the app here on that store. The static fields are shared by
 * all tests of a class, and stopStub ends the service after them.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the stand-in service and the MIDlet under MicroEmulator, and works the MIDlet's screens as a user does. */
public abstract class AppDriver
{
    static final String JAVA = System.getProperty("java.home") + "/bin/java";
    static Process stub;
    /**
     * Each output line of the service process, in arrival order; Vector's methods are
     * synchronized, so the reader thread can add lines while tests search them.
     */
    static final Vector stubLog = new Vector();
    /**
     * The images drawn by the latest canvas paint in screen(), replaced by a new Vector on each
     * such paint.
     */
    static Vector drawn = new Vector();

    static void startStub(String option) throws Exception
    {
        // The service runs in Java's source-file mode with the app's built classes on the class
        // path; an option such as --no-direct comes after the accounts file.
        ProcessBuilder pb = option == null
            ? new ProcessBuilder(JAVA, "-cp", "target/classes", "stubs/CamService.java", "stubs/accounts.txt")
            : new ProcessBuilder(JAVA, "-cp", "target/classes", "stubs/CamService.java", "stubs/accounts.txt", option);
        // Merged error output puts stack traces printed by the service into stubLog as well.
        stub = pb.redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        new Thread() {
            public void run() {
                try {
                    String line;
                    while ((line = out.readLine()) != null) stubLog.addElement(line);
                } catch (Exception e) {}
            }
        }.start();
        // Waits for the service's startup line; if the process has already ended, the failure
        // carries its log instead of waiting out the limit.
        waitUntil("stand-in started", new Check() { boolean ok() {
            if (!stub.isAlive()) throw new AssertionError("stand-in ended: " + stubLog);
            return logged("listening");
        } });
    }

    /** Starts the MIDlet as the host does; rmsId names a file record store kept across starts, or null for none. */
    static void startApp(String rmsId)
    {
        String jad = "target/classes/META-INF/MANIFEST.MF";
        String cls = "com.aldelin.security.SecurityCam";
        if (rmsId == null) {
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, cls });
        } else {
            // This start and the child JVM of earlierRun both set user.home to the same absolute
            // target folder, so both see the same place for the record store of that id.
            System.setProperty("user.home", new File("target").getAbsolutePath());
            org.microemu.app.Headless.main(new String[] { "--rms", "file", "--id", rmsId, "--appclassloader", "system", "--propertiesjad", jad, cls });
        }
    }

    @AfterClass
    public static void stopStub()
    {
        // Runs once after all tests of the class; only the process from the latest startStub is
        // ended.
        if (stub != null) stub.destroy();
    }

    static void raiseAlert(String camera) throws Exception
    {
        OutputStream in = stub.getOutputStream();
        // The service reads its standard input by lines; flush sends this line now rather than
        // when the buffer fills.
        in.write((camera + "\n").getBytes());
        in.flush();
    }

    static boolean logged(String text)
    {
        for (int i = 0; i < stubLog.size(); i++) {
            // A substring match, so "command 3 to" matches whatever address follows in the log
            // line.
            if (((String)stubLog.elementAt(i)).indexOf(text) >= 0) return true;
        }
        return false;
    }

    static Displayable current()
    {
        if (com.aldelin.security.SecurityCam.getMidlet() == null) return null;
        return Display.getDisplay(com.aldelin.security.SecurityCam.getMidlet()).getCurrent();
    }

    /** What the current screen shows: title, items, list entries, alert text, or what a canvas draws. */
    static String screen()
    {
        Displayable d = current();
        if (d == null) return "";
        // String.valueOf turns a missing title into "null". A list adds "|entry" per entry; a form
        // adds "|label=value" per item, e.g. "Webcams=Garden|Sensitivity=3".
        StringBuffer sb = new StringBuffer(String.valueOf(d.getTitle()));
        if (d instanceof Alert) sb.append('|').append(((Alert)d).getString());
        if (d instanceof List) {
            List l = (List)d;
            for (int i = 0; i < l.size(); i++) sb.append('|').append(l.getString(i));
        }
        if (d instanceof Form) {
            Form f = (Form)d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                sb.append('|').append(item.getLabel()).append('=');
                if (item instanceof StringItem) sb.append(((StringItem)item).getText());
                if (item instanceof TextField) sb.append(((TextField)item).getString());
                if (item instanceof ChoiceGroup) sb.append(((ChoiceGroup)item).getString(((ChoiceGroup)item).getSelectedIndex()));
                if (item instanceof Gauge) sb.append(((Gauge)item).getValue());
            }
        }
        // A canvas has no readable content, so it is painted into an off-screen image with a
        // graphics object whose drawString adds the text to the result and whose drawImage only
        // records the image in drawn.
        if (d instanceof Canvas) {
            // A new Vector keeps images of an earlier paint out, while a reference a test took to
            // an earlier image stays as it was.
            drawn = new Vector();
            J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
            java.awt.Graphics2D g = ((BufferedImage)image.getImage()).createGraphics();
            g.setClip(0, 0, d.getWidth(), d.getHeight());
            MIDletBridge.getMIDletAccess().getDisplayAccess().paint(new J2SEDisplayGraphics(g, image) {
                public void drawString(String s, int x, int y, int anchor) {
                    sb.append('|').append(s);
                }
                public void drawImage(Image img, int x, int y, int anchor) {
                    drawn.addElement(img);
                }
            });
        }
        return sb.toString();
    }

    /** The commands of a screen, which MicroEmulator keeps package-private. */
    static Vector commandsOf(Displayable d) throws Exception
    {
        // Displayable's getCommands is not public, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector)m.invoke(d);
    }

    static String commands() throws Exception
    {
        Vector v = commandsOf(current());
        StringBuffer sb = new StringBuffer();
        // Each label follows a '|', so no commands give an empty string, a found label never sits
        // at index 0, and a login form gives "|Exit|OK|Help|About".
        for (int i = 0; i < v.size(); i++) sb.append('|').append(((Command)v.elementAt(i)).getLabel());
        return sb.toString();
    }

    /** Selects a command of the current screen, as the phone's soft key does, once the screen shows it. */
    static void select(final String label) throws Exception
    {
        // One-element arrays carry the command and its screen out of the anonymous Check, which
        // can only use final locals.
        final Command[] found = new Command[1];
        final Displayable[] d = new Displayable[1];
        waitUntil("command " + label, new Check() { boolean ok() throws Exception {
            // The screen is read in the same check that finds the command, so the command goes to
            // the screen it came from even if the display changes afterwards.
            d[0] = current();
            Vector v = commandsOf(d[0]);
            for (int i = 0; i < v.size(); i++) {
                found[0] = (Command)v.elementAt(i);
                if (found[0].getLabel().equals(label)) return true;
            }
            return false;
        } });
        // Sent through the emulator's display access, so the app's command listener gets it as it
        // would from a soft key.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(found[0], d[0]);
    }

    /** Logs in as a new user does, against the stand-in started with the option given. */
    static void login(String option, String password) throws Exception
    {
        startStub(option);
        startApp(null);
        // Welcome question, Yes, then user name and password on the login form; waiting for the
        // result of OK is left to the caller.
        waitFor("Have you setup");
        select("Yes");
        waitFor("User name=");
        type("User name", "demo");
        type("Password", password);
        select("OK");
    }

    /** Opens an entry of the main menu. */
    static void open(int index) throws Exception
    {
        ((List)current()).setSelectedIndex(index, true);
        select("Open");
    }

    /** Types into the current form's field, or picks an entry of its choice, as a user does. */
    static void type(String label, String value)
    {
        Form f = (Form)current();
        for (int i = 0; i < f.size(); i++) {
            Item item = f.get(i);
            if (!label.equals(item.getLabel())) continue;
            if (item instanceof TextField) ((TextField)item).setString(value);
            else ((ChoiceGroup)item).setSelectedIndex(Integer.parseInt(value), true);
            // Under MIDP, changes the application makes itself do not reach the form's item state
            // listener, so the change is announced here as a user's edit would be.
            item.notifyStateChanged();
            return;
        }
        throw new AssertionError("no field " + label + " on " + screen());
    }

    /** Runs the MIDlet with a file record store kept under args[0], works the steps that follow, and exits. */
    public static void main(String[] args) throws Exception
    {
        startApp(args[0]);
        for (int i = 1; i < args.length; i++) {
            // The step is everything after the first colon; for "type:Refresh (mins)=1" the text
            // is split at the first '=' into label "Refresh (mins)" and value "1".
            String step = args[i].substring(args[i].indexOf(':') + 1);
            if (args[i].startsWith("wait:")) waitFor(step);
            if (args[i].startsWith("select:")) select(step);
            if (args[i].startsWith("type:")) type(step.substring(0, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
        }
        // Exit status 0 is what earlierRun takes as success.
        System.exit(0);
    }

    /** Logs in on an earlier run that ends with the steps given, then starts the app again with what it stored. */
    static void startAgainAfter(String[] steps) throws Exception
    {
        // These steps log in as demo with password secret on a new install and wait for the main
        // menu; the caller's steps follow them.
        String[] first = { "wait:Have you setup", "select:Yes", "wait:User name=",
            "type:User name=demo", "type:Password=secret", "select:OK", "wait:Cameras - 2/2" };
        String[] all = new String[first.length + steps.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(steps, 0, all, first.length, steps.length);
        // The current millisecond makes each record store id new, so nothing stored by an earlier
        // test is read.
        String id = "run" + System.currentTimeMillis();
        startStub(null);
        earlierRun(id, all);
        // Cleared so that logged() in the test sees only calls made after this second start, such
        // as its automatic login.
        stubLog.removeAllElements();
        startApp(id);
    }

    /** Works the steps in a JVM of its own, as an earlier run of the app on this phone. */
    static void earlierRun(String rmsId, String[] steps) throws Exception
    {
        Vector cmd = new Vector();
        cmd.addElement(JAVA);
        cmd.addElement("-cp");
        // The child gets this JVM's class path, so it runs the same AppDriver.main, app and
        // emulator.
        cmd.addElement(System.getProperty("java.class.path"));
        cmd.addElement("-Djava.awt.headless=true");
        // The proxy properties send the child app's HTTP requests to port 8215 on this machine,
        // where the service listens.
        cmd.addElement("-Dhttp.proxyHost=127.0.0.1");
        cmd.addElement("-Dhttp.proxyPort=8215");
        cmd.addElement("unnamed.AppDriver");
        cmd.addElement(rmsId);
        for (int i = 0; i < steps.length; i++) cmd.addElement(steps[i]);
        // The child's output goes to target/<id>.log, which stays there to be read after a
        // failure.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/" + rmsId + ".log")).start();
        if (p.waitFor() != 0) throw new AssertionError("earlier run failed");
    }

    /** Whether a thread still works in the run method of the app's class named. */
    static boolean running(String cls)
    {
        // Scans a snapshot of every live thread's stack for a run frame of the named class in
        // package unnamed, so a thread that has finished no longer counts.
        Object[] stacks = Thread.getAllStackTraces().values().toArray();
        for (int i = 0; i < stacks.length; i++) {
            StackTraceElement[] s = (StackTraceElement[])stacks[i];
            for (int j = 0; j < s.length; j++) {
                if (s[j].getClassName().equals("unnamed." + cls) && s[j].getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    /** Adds a damaged picture, one that fails to decode, to the frames that the current screen's stream or clip holds. */
    static void damageFrame(String holder) throws Exception
    {
        // holder names a field of the current screen object, and the object in that field must
        // have a Vector field named frames.
        Field f = current().getClass().getDeclaredField(holder);
        f.setAccessible(true);
        Object o = f.get(current());
        f = o.getClass().getDeclaredField("frames");
        f.setAccessible(true);
        Vector frames = (Vector)f.get(o);
        // Holds the same lock that the vector's own methods take, and that any block synchronized
        // on it takes.
        synchronized (frames) {
            // Three bytes that form no picture, so decoding this frame fails.
            frames.addElement(new byte[] { 1, 2, 3 });
        }
    }

    static void press(int gameAction)
    {
        Canvas c = (Canvas)current();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c.getKeyCode(gameAction));
    }

    /** Waits until the current screen shows the text. */
    static String waitFor(final String text) throws Exception
    {
        waitUntil(text, new Check() { boolean ok() { return screen().indexOf(text) >= 0; } });
        // screen() runs again after the check passes, so the text returned and drawn both come
        // from a fresh paint.
        return screen();
    }

    static abstract class Check
    {
        /**
         * An exception from ok ends the wait at once with that exception, while false keeps
         * polling.
         */
        abstract boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception
    {
        // 80 seconds is long enough for a one-minute refresh poll to come round.
        long end = System.currentTimeMillis() + 80000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited for " + what + ", screen: " + screen());
            Thread.sleep(100L);
        }
    }
}
