/*
 * Runs one remote operation on its own thread behind a progress screen. execute stores the action
 * code, its arguments and the screen to return to, then starts the thread. run sets the static
 * busy flag and shows the gauge. It then finds a reachable host if none is known yet and performs
 * login (1), settings upload (2), camera toggle (3) or a bare connect (0). Finally it switches
 * back, or shows an error suited to the action. MainMenu's poll reads the static accountId and
 * busy flag and waits while a task is running.
 */
package unnamed;

import PeldaVio.SecurityCam;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class ServiceTask
  implements CommandListener, Runnable
{
  /**
   * True while a task runs; the menu poll skips its requests during that time.
   */
  public static boolean busy = false;

  private int action = 0;

  private Displayable returnScreen = null;
  /**
   * Zero until login succeeds; the poll does nothing while it is zero.
   */
  public static long accountId = 0L;
  private Gauge gauge;
  private ProgressAnimator progressAnimator;
  private Object[] args;
  /**
   * Set when the second host form answered, so login then builds the service host from index 2 of
   * the account info.
   */
  private static boolean usingBackupHost = false;

  // Tries the direct service port first, then falls back to the proxied path and remembers that choice.
  private static void connectToServer()
    throws Exception
  {
    SettingsStore sessionValues = SettingsStore.getInstance();
    // While the keyUp entry is present, the direct attempt is skipped and the probe goes straight
    // to the second host.
    if (sessionValues.values.get(SettingsStore.keyUp) == null)
      try {
        SecurityService.serviceHost = "www.camservice.example:8215";
        SecurityService.connect();
        serverReachable = true;
        usingBackupHost = false;
        return;
      }
      catch (Throwable t)
      {
        // A failed direct attempt falls through to the second host.
        t.printStackTrace();
      }
    try {
      SecurityService.serviceHost = "www.camservice.example/cam/";
      SecurityService.connect();
      serverReachable = true;
      usingBackupHost = true;
      sessionValues.values.put(SettingsStore.keyUp, "1");
    }
    catch (Exception ex) {
      // Removing the marker lets the next probe try the direct host again. The error is rethrown
      // so run can report it.
      sessionValues.values.remove(SettingsStore.keyUp);
      throw ex;
    }
  }

  /**
   * Once true, later tasks skip the probe. run resets it to false on permission, connection and
   * I/O errors, so the next task probes again.
   */
  public static boolean serverReachable = false;

  private void buildScreen()
  {
    // The maximum is 100, and ProgressAnimator's step size is based on that range.
    this.gauge = new Gauge("Connecting", false, 100, 0);
    this.gauge.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE);

    Form form = new Form(LoginScreen.appTitle);
    form.append(IconLoader.dataIcon);
    form.append(this.gauge);
    form.setCommandListener(this);

    this.progressAnimator = new ProgressAnimator(this.gauge);
    // Starts at 5 so the bar shows some progress before the animator's first tick 1.5 s later.
    this.gauge.setValue(5);
    this.progressAnimator.start();
    LoginScreen.switchTo(form);
  }

  public final void commandAction(Command c, Displayable d)
  {
    // Any command on the progress form returns to the screen the task was started from.
    LoginScreen.switchTo(this.returnScreen);
  }

  public final void run()
  {
    try
    {
      busy = true;
      buildScreen();

      if (!serverReachable) {
        this.gauge.setLabel("Testing network");
        connectToServer();

        // Built after each successful probe from the screen width and the image flag; a width of
        // 240 with the flag set gives "240/0".
        ServiceCall.sessionToken = new StringBuffer().append(SplashCanvas.width).append("/").append(LoginScreen.imageLoaded ? "0" : "1").toString();
      }

      switch (this.action)
      {
      case 1:
        this.gauge.setLabel("Authenticating");
        String userName = (String)this.args[0];
        String password = (String)this.args[1];
        accountId = SecurityService.login(userName, password);

        // Credentials are stored only on the first login, when no account id has been saved yet.
        if (SettingsStore.get(SettingsStore.keyUid) == null)
        {
          SettingsStore.put(SettingsStore.keyUid, new StringBuffer().append(accountId).toString());
          SettingsStore.put(SettingsStore.keyUname, userName);
          SettingsStore.put(SettingsStore.keyPw, password);
          SettingsStore.saveAll();
        }

        String[] streamingInfo = SecurityService.getCameraInfo(accountId);
        // Index 1 holds the host to use. When the second host form was chosen, index 2 plus a
        // trailing slash is used instead.
        String serviceHost = streamingInfo[1];
        if (usingBackupHost) serviceHost = new StringBuffer().append(streamingInfo[2]).append("/").toString();
        SecurityService.serviceHost = serviceHost;

        // The returned list is not kept here; MainMenu's poll fetches its own.
        SecurityService.getCameras(accountId);
        // getMenu must run before startPolling, which uses the instance that getMenu creates.
        LoginScreen.switchTo(MainMenu.getMenu());
        MainMenu.startPolling();
        break;
      case 2:
        this.gauge.setLabel("Uploading changes");
        Integer key = (Integer)this.args[0];
        int[] data = (int[])this.args[1];
        SecurityService.uploadSettings(accountId, key.intValue(), data);
        LoginScreen.switchTo(this.returnScreen);
        break;
      case 3:
        SecurityCam cam = (SecurityCam)this.args[0];
        this.gauge.setLabel(new StringBuffer(cam.enabled ? "Stopping" : "Starting").append(" webcam").toString());
        // Sends the opposite of the current flag and flips the local flag only after the call
        // returns, so a failed call leaves the camera as it was.
        SecurityService.setCamActive(accountId, cam.cameraKey, !cam.enabled);
        cam.enabled = (!cam.enabled);
        // Redraws the camera screen with the new state and the matching Start or Stop command.
        CameraSettingsScreen.refresh();
        LoginScreen.switchTo(this.returnScreen);
        break;
      case 0:
        LoginScreen.switchTo(this.returnScreen);
      }
    }
    catch (SecurityException e) {
      serverReachable = false;
      showError("Requested operation denied, please select Yes when granting permissions");
    }
    catch (ConnectionNotFoundException e) {
      serverReachable = false;
      showError("Service unavailable: check network connection is active");
    }
    catch (IOException e) {
      serverReachable = false;
      showError("Network Error: check network connection is active");
    }
    catch (Throwable e) {
      // Other errors leave serverReachable as it was. If no host was ever reached, the message is
      // replaced with a generic one.
      e.printStackTrace();
      String msg = e.getMessage();

      if (!serverReachable) {
        msg = "Unable to connect to service";
      }

      showError(msg);
    } finally {
      // Runs on success and on failure alike, so the gauge stops and the poll can resume.
      this.progressAnimator.requestStop();
      busy = false;
    }
  }

  private void showError(String msg)
  {
    // Action 0 and login errors go to dedicated error screens; other actions show an alert over
    // the screen they came from.
    if (this.action == 0) {
      LoginScreen.showConnectionError();
    }
    else if (this.action == 1)
      LoginScreen.showError(msg);
    else
      LoginScreen.showAlert(msg, this.returnScreen);
  }

  public static void execute(int action, Object[] args, Displayable returnScreen)
  {
    ServiceTask task = new ServiceTask();
    task.action = action;
    task.args = args;
    task.returnScreen = returnScreen;
    // Each call starts a new thread and returns at once; the outcome shows up later as a screen
    // switch.
    new Thread(task).start();
  }

  public static String formatDataUsage()
  {
    // Integer division picks the largest unit with a non-zero count: 3,000,000 bytes gives 2 MB,
    // 5000 bytes gives 4 KB, and 900 bytes stays in bytes.
    long bytes = SecurityService.getBytesReceived() + SecurityService.getBytesSent();
    long mb = 1048576L;

    if (bytes / mb > 0L) {
      return new StringBuffer(String.valueOf(bytes / mb)).append(" MB").toString();
    }
    if (bytes / 1024L > 0L) {
      return new StringBuffer(String.valueOf(bytes / 1024L)).append(" KB").toString();
    }

    return new StringBuffer(String.valueOf(bytes)).append(" bytes").toString();
  }
}
