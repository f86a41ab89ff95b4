/*
 * Runs the main list screen and a background poll that keeps it current. getMenu creates the
 * single instance on first use, and startPolling and showMenu both read that instance. The poll
 * thread repeatedly fetches cameras, checks the last alert time, loads new alerts and rewrites the
 * counts in the list labels. The screenOpen flag, set while a camera or settings screen is open,
 * pauses the fetching and shortens the sleep. The settings form reads its values from
 * SettingsStore and saves them back there.
 */
package unnamed;

import PeldaVio.SecurityCam;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MainMenu
  implements CommandListener, Runnable
{
  /**
   * Filled in by the poll thread; it stays null until the first successful poll.
   */
  private Vector cameras = null;
  private Vector alerts = null;
  /**
   * These are the base labels. Indexes 0 to 4 are used as fixed positions by updateMenuLabels and
   * by the poll loop.
   */
  private String[] menuItems = { "Cameras", "Alerts", "Alarm", "Refresh", "Data usage" };
  /**
   * Maps each camera key to its camera name and is handed to AlertViewer together with the alerts.
   */
  private Hashtable cameraNames = new Hashtable();

  /**
   * Set on Exit so the poll loop ends after its current pass.
   */
  private boolean stopped = false;
  private Thread pollThread;
  private List menuList;
  /**
   * True while a camera or settings screen is open; during that time the poll skips its requests
   * and sleeps five seconds at a time.
   */
  private boolean screenOpen = false;
  private static MainMenu instance;

  public static List getMenu()
  {
    if (instance == null) {
      instance = new MainMenu();
    }
    return instance.menuList;
  }

  /**
   * Clearing alertScreen lets the poll raise a fresh alert screen when the next new alert arrives.
   */
  public static void showMenu() {
    instance.alertScreen = null;
    instance.screenOpen = false;
    LoginScreen.switchTo(instance.menuList);
  }

  private MainMenu()
  {
    // Icons are listed in the same order as menuItems, one for each entry.
    Image[] imgs = { IconLoader.camsIcon, IconLoader.alertsIcon, IconLoader.soundIcon, IconLoader.refreshIcon, IconLoader.dataIcon };

    this.menuList = new List(LoginScreen.appTitle, List.IMPLICIT, this.menuItems, imgs);
    this.menuList.setCommandListener(this);
    this.menuList.addCommand(this.exitCommand);
    this.menuList.addCommand(this.openCommand);
    this.menuList.addCommand(this.settingsCommand);
    this.menuList.addCommand(this.helpCommand);
    this.menuList.addCommand(this.aboutCommand);
    this.menuList.setSelectCommand(this.openCommand);
    updateMenuLabels();
  }

  /**
   * Uses the instance built by getMenu, which must therefore run first; after login, ServiceTask
   * calls getMenu just before this method.
   */
  public static void startPolling() {
    instance.pollThread = new Thread(instance);
    instance.pollThread.start();
  }

  private void updateMenuLabels()
  {
    // A stored index of 0 is the first popup entry, On, so 0 means the alarm is enabled.
    boolean alarmOn = SettingsStore.getInt(SettingsStore.keyAo) == 0;
    this.menuList.set(2, new StringBuffer(this.menuItems[2]).append(" - ").append(alarmOn ? "On" : "Off").toString(), IconLoader.soundIcon);

    int delay = SettingsStore.getInt(SettingsStore.keyRf);
    // The plural is used only above one: 1 gives "1 minute" and 5 gives "5 minutes".
    String s = new StringBuffer().append(delay).append(" minute").append(delay > 1 ? "s" : "").toString();
    this.menuList.set(3, new StringBuffer(this.menuItems[3]).append(" - ").append(s).toString(), IconLoader.refreshIcon);
  }

  private Command exitCommand = new Command("Exit", Command.EXIT, 0);
  private Command openCommand = new Command("Open", Command.ITEM, 1);
  private Command settingsCommand = new Command("Settings", Command.ITEM, 2);
  private Command helpCommand = new Command("Help", Command.ITEM, 3);
  private Command aboutCommand = new Command("About", Command.ITEM, 4);

  private Command backCommand = new Command("Back", Command.BACK, 0);
  private AlertViewer alertScreen;
  private ChoiceGroup alarmChoice = new ChoiceGroup("Alarm", ChoiceGroup.POPUP, new String[] { "On", "Off" }, null);
  private ChoiceGroup alertsChoice = new ChoiceGroup("Alerts", ChoiceGroup.POPUP, new String[] { "On", "Off" }, null);
  private TextField refreshField = new TextField("Refresh (mins)", "2", 2, TextField.NUMERIC);

  private Form settingsForm = null;

  /**
   * One listener serves both the menu list and the settings form; Back is added only to the
   * settings form.
   */
  public final void commandAction(Command c, Displayable d)
  {
    if (c == this.exitCommand) {
      this.stopped = true;

      // Interrupting wakes the poll thread from its sleep, so it returns at once instead of after
      // a full refresh interval.
      try { if (this.pollThread.isAlive()) this.pollThread.interrupt();
      }
      catch (Throwable t) {
      }
      LoginScreen.exitApp();
    } else { if (c == this.settingsCommand) {
        showSettings();
      }
      else if (c == this.backCommand) {
        this.screenOpen = false;
        LoginScreen.switchTo(this.menuList);
        // Each choice is stored as its selected index, which is the same form that
        // updateMenuLabels and the poll read back.
        SettingsStore.put(SettingsStore.keyAo, new StringBuffer().append(this.alarmChoice.getSelectedIndex()).toString());
        SettingsStore.put(SettingsStore.keyAlo, new StringBuffer().append(this.alertsChoice.getSelectedIndex()).toString());
        // Starts from the saved value, so a blank, non-numeric or non-positive entry keeps it. A
        // non-positive number is also written back into the field.
        int minutes = SettingsStore.getInt(SettingsStore.keyRf);
        try
        {
          int fieldValue = Integer.parseInt(this.refreshField.getString());
          if (fieldValue > 0) minutes = fieldValue;
          else this.refreshField.setString(new StringBuffer().append(minutes).toString());
        }
        catch (Throwable t)
        {
        }
        SettingsStore.put(SettingsStore.keyRf, new StringBuffer().append(minutes).toString());
        // All three settings are saved before the labels are rebuilt from the stored values.
        SettingsStore.saveAll();
        updateMenuLabels();
      }
      else if (c == this.openCommand)
      {
        int idx = this.menuList.getSelectedIndex();

        if (idx != -1) {
          switch (idx) {
          case 0:
            // the lists stay empty until the first poll has completed
            if ((this.cameras != null) && (this.cameras.size() > 0)) {
              this.screenOpen = true;
              // The camera screen switches to its own form in its constructor.
              new CameraSettingsScreen(this.cameras);
            }
            break;
          case 1:
            if ((this.alerts != null) && (this.alerts.size() > 0)) {
              this.alertScreen = new AlertViewer(this.alerts, this.cameraNames);
              LoginScreen.switchTo(this.alertScreen);
            }
            break;
          // Alarm and Refresh both open the same settings form.
          case 2:
          case 3:
            this.screenOpen = true;
            showSettings();
            break;
          case 4:
          case 5:
            // Data usage shows its current label text, including the running total, in an alert.
            LoginScreen.showAlert(this.menuList.getString(idx), this.menuList);
            break;
          default:
            break;
          }
        }
      }
      else if (c == this.helpCommand)
        InfoScreen.create().showHelp(this.menuList);
      else if (c == this.aboutCommand) {
        InfoScreen.create().showAbout(this.menuList);
      }
    }
  }

  public final void run()
  {
    // Any error that escapes the loop ends the thread without a message.
    try {
      pollLoop();
    }
    catch (Throwable t)
    {
    }
  }

  private void pollLoop()
  {
    // Starts at zero, so the first poll that gets any other alert time loads the full alert list.
    long lastAlertTime = 0L;
    // Stays true until a poll returns at least one camera; until then the loop checks again every
    // 250 ms.
    boolean displayMenu = true;

    while (!this.stopped) {
      try
      {
        // Network work is skipped while another ServiceTask call is running, while a sub-screen is
        // open, or before login has set an account id.
        if ((!ServiceTask.busy) && (!this.screenOpen) && (ServiceTask.accountId > 0L)) {
          this.cameras = SecurityService.getCameras(ServiceTask.accountId);
          int activeCameras = 0;

          for (int i = 0; i < this.cameras.size(); i++) {
            SecurityCam cam = (SecurityCam)this.cameras.elementAt(i);
            if (cam.enabled) activeCameras++;
            this.cameraNames.put(new Integer(cam.cameraKey), cam.cameraName);
            displayMenu = false;
          }

          String labelValue = new StringBuffer().append(activeCameras).append("/").append(this.cameras.size()).toString();
          if (!this.menuList.getString(0).equals(labelValue))
            this.menuList.set(0, new StringBuffer(this.menuItems[0]).append(" - ").append(labelValue).toString(), IconLoader.camsIcon);
          long alertTime;
          // A changed last-alert time means something new has arrived. The first time, the whole
          // list is fetched; after that, only the newest alert is put at the front.
          if (((alertTime = SecurityService.getLastAlertTime(ServiceTask.accountId)) != lastAlertTime)) {
            lastAlertTime = alertTime;

            if (this.alerts == null) this.alerts = SecurityService.getAlerts(ServiceTask.accountId);
            else this.alerts.insertElementAt(SecurityService.getAlert(ServiceTask.accountId), 0);

            // An alert screen is pushed only when none is showing and the Alerts setting is index
            // 0, which is On. showMenu clears alertScreen, so a later alert can pop up again.
            if ((this.alertScreen == null) && (this.alerts.size() > 0) && (SettingsStore.getInt(SettingsStore.keyAlo) == 0))
            {
              com.aldelin.security.SecurityCam.resumeApp();
              this.alertScreen = new AlertViewer(this.alerts, this.cameraNames);
              LoginScreen.switchTo(this.alertScreen);
              LoginScreen.playAlarm();
            }

            this.menuList.set(1, new StringBuffer(this.menuItems[1]).append(" - ").append(this.alerts.size()).toString(), IconLoader.alertsIcon);
          }

          // The data-usage label is rewritten on every pass that reaches the server.
          this.menuList.set(4, new StringBuffer(this.menuItems[4]).append(" - ").append(ServiceTask.formatDataUsage()).toString(), IconLoader.dataIcon);
        }

        // Sleeps 250 ms while there is no login or no cameras yet, 5 s while a sub-screen is open,
        // and otherwise the refresh setting in minutes; a setting of 2 gives 120000 ms.
        if ((ServiceTask.accountId == 0L) || (displayMenu)) Thread.sleep(250L); else
          if (this.screenOpen) Thread.sleep(5000L); else
            Thread.sleep(SettingsStore.getInt(SettingsStore.keyRf) * 60L * 1000L);
      }
      catch (InterruptedException e)
      {
        // The interrupt comes from Exit, so the loop ends quietly.
        return;
      } catch (Throwable t) {
        // Any other failure, such as a network error, shows the connection error and ends this
        // poll thread.
        LoginScreen.showConnectionError();
        return;
      }
    }
  }

  private void showSettings()
  {
    // The form is built only once. Later calls reuse it, so the controls show what the user last
    // left in them instead of reading SettingsStore again.
    if (this.settingsForm == null) {
      this.alarmChoice.setSelectedIndex(SettingsStore.getInt(SettingsStore.keyAo), true);
      this.alertsChoice.setSelectedIndex(SettingsStore.getInt(SettingsStore.keyAlo), true);
      this.refreshField.setString(SettingsStore.get(SettingsStore.keyRf));

      this.settingsForm = new Form(LoginScreen.appTitle);
      this.settingsForm.append(this.alarmChoice);
      this.settingsForm.append(this.alertsChoice);
      this.settingsForm.append(this.refreshField);

      StringItem infoText = new StringItem("Info:", "The alert alarm sound does not play on all mobile phones");

      infoText.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
      this.settingsForm.append(infoText);

      this.settingsForm.addCommand(this.backCommand);
      this.settingsForm.setCommandListener(this);
    }

    LoginScreen.switchTo(this.settingsForm);
  }
}
