/*
 * Shows a form for picking one camera from the vector it is given, editing that camera's
 * sensitivity and alert delay, and starting, stopping, viewing or uploading it. The constructor
 * builds the form, fills it from the first camera and switches to it. Picking another camera in
 * the popup swaps the current camera and refills the fields. Commands copy the edited numbers into
 * the current camera object before handing work to ServiceTask on its own thread, and the static
 * instance lets ServiceTask call refresh once a start or stop has finished.
 */
package unnamed;

import PeldaVio.SecurityCam;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class CameraSettingsScreen
  implements CommandListener, ItemStateListener
{
  /**
   * Cameras are kept in the same order as the popup entries, so a selected index maps straight to
   * an element.
   */
  private Vector cams = null;
  private ChoiceGroup camChoice;
  private Command backCommand = new Command("Back", Command.BACK, 0);
  private Command connectCommand = new Command("Connect", Command.ITEM, 1);
  private Command startCommand = new Command("Start cam", Command.ITEM, 2);
  private Command stopCommand = new Command("Stop cam", Command.ITEM, 2);
  private Command uploadCommand = new Command("Upload changes", Command.ITEM, 3);

  private TextField sensitivityField = new TextField("Sensitivity", "", 2, TextField.NUMERIC);
  private TextField alertDelayField = new TextField("Alert delay", "", 2, TextField.NUMERIC);
  private StringItem statusItem = new StringItem("Status", "");
  private SecurityCam cam;
  private Form form;
  /**
   * Set by the newest constructor call, so refresh acts on whichever screen was built last.
   */
  private static CameraSettingsScreen instance = null;

  /**
   * ServiceTask calls this after it toggles a camera; a screen must have been constructed first,
   * because instance starts as null.
   */
  public static void refresh()
  {
    instance.updateFields();
  }

  public CameraSettingsScreen(Vector cams)
  {
    instance = this;

    this.cams = cams;

    String[] camNames = new String[cams.size()];
    for (int i = 0; i < cams.size(); i++) {
      SecurityCam cam = (SecurityCam)cams.elementAt(i);
      camNames[i] = cam.cameraName;
    }

    // The vector must not be empty. MainMenu opens this screen only when the list holds at least
    // one camera.
    this.cam = ((SecurityCam)cams.elementAt(0));
    this.camChoice = new ChoiceGroup("Webcams", ChoiceGroup.POPUP, camNames, null);

    this.form = new Form(LoginScreen.appTitle);
    this.form.append(this.camChoice);
    this.form.append(this.sensitivityField);
    this.form.append(this.alertDelayField);

    this.statusItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);

    this.form.append(this.statusItem);

    this.form.addCommand(this.backCommand);
    this.form.addCommand(this.uploadCommand);
    this.form.setCommandListener(this);
    this.form.setItemStateListener(this);

    updateFields();
    LoginScreen.switchTo(this.form);
  }

  /**
   * All three commands are removed first so they never pile up. An online camera then gets Stop
   * and Connect, and an offline one gets only Start.
   */
  private void updateFields() {
    this.sensitivityField.setString(new StringBuffer().append(this.cam.sensitivity).toString());
    this.alertDelayField.setString(new StringBuffer().append(this.cam.alertDelay).toString());
    this.statusItem.setText(this.cam.enabled ? "Online" : "OffLine");

    this.form.removeCommand(this.startCommand);
    this.form.removeCommand(this.stopCommand);
    this.form.removeCommand(this.connectCommand);

    if (this.cam.enabled) {
      this.form.addCommand(this.stopCommand);
      this.form.addCommand(this.connectCommand);
    }
    else {
      this.form.addCommand(this.startCommand);
    }
  }

  public final void commandAction(Command c, Displayable d)
  {
    if (c == this.backCommand) {
      MainMenu.showMenu();
    }
    else
      try {
        // The selection is read again so the command acts on the camera being shown, even if no
        // item event arrived.
        int idx = this.camChoice.getSelectedIndex();
        this.cam = ((SecurityCam)this.cams.elementAt(idx));
        // An empty or non-numeric field makes parseInt throw NumberFormatException, which the
        // catch below shows as an alert over this form.
        int[] data = { Integer.parseInt(this.sensitivityField.getString()), Integer.parseInt(this.alertDelayField.getString()) };

        // The parsed values are stored on the local camera for every command, not only for Upload.
        this.cam.sensitivity = data[0];
        this.cam.alertDelay = data[1];

        if (c == this.uploadCommand) {
          ServiceTask.execute(2, new Object[] { new Integer(this.cam.cameraKey), data }, this.form);
        }
        else if ((c == this.startCommand) || (c == this.stopCommand)) {
          ServiceTask.execute(3, new Object[] { this.cam }, this.form);
          // ServiceTask runs on another thread, so this redraw may still see the old enabled flag;
          // the task calls refresh again after it flips the flag.
          updateFields();
        }
        else if (c == this.connectCommand)
          new CameraCanvas(this.cam, this.form);
      }
      catch (Throwable t) {
        LoginScreen.showAlert(t.getMessage(), d);
      }
  }

  public final void itemStateChanged(Item item) {
    // Only the popup triggers a refill; edits to the text fields wait until a command reads them.
    if (item == this.camChoice) {
      int idx = this.camChoice.getSelectedIndex();
      this.cam = ((SecurityCam)this.cams.elementAt(idx));
      updateFields();
    }
  }
}
