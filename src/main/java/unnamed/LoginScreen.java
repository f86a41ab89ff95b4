/*
 * Drives startup: a splash screen, then either a first-run welcome question or a login, plus
 * shared alert, error and exit helpers used by other screens. The splash canvas and the Display
 * live in static fields, so the static helpers work without an instance. display must be set by
 * the application class before showSplash runs. Whether SettingsStore holds a uid decides between
 * the welcome form and the main menu. One instance listens to every form it builds and dispatches
 * in commandAction by comparing Command identity.
 */
package unnamed;

import com.aldelin.security.SecurityCam;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginScreen implements CommandListener {
    public void showSplash() {
        try {
            // The image is loaded only to check that it exists; the result is discarded, and a
            // failure clears imageLoaded.
            Image.createImage("/icons/1.jpg");
        }
        catch (Throwable t) {
            LoginScreen.imageLoaded = false;
        }
        IconLoader.loadIcons();
        LoginScreen.splash.fullScreen = true;
        LoginScreen.splash.start(this, 3000L);
        LoginScreen.splash.setCommandListener(this);
        LoginScreen.display.setCurrent(LoginScreen.splash);
    }
    
    private void showWelcome() {
        final Form w = new Form("Welcome");
        w.append(new StringItem("Before you start", "Have you setup and installed CamLink on your PC?"));
        w.addCommand(this.yesCommand);
        w.addCommand(this.noCommand);
        w.setCommandListener(this);
        LoginScreen.display.setCurrent(w);
    }
    
    private void showHelp() {
        final Form help = new Form(LoginScreen.appTitle);
        final StringItem s = new StringItem("Help", "To use CamLink on your mobile you need to first install CamLink on your PC");
        s.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
        help.append(s);
        help.append(new StringItem("Desktop download", " Visit www.camlink.example from your PC to download the application."));
        help.addCommand(this.exitCommand);
        help.setCommandListener(this);
        LoginScreen.display.setCurrent(help);
    }
    
    public void startLogin() {
        // A missing uid is treated as a first run: the welcome form asks whether the desktop side
        // is set up, Yes leads to showMainMenu, and No leads to the help form.
        if (SettingsStore.get( SettingsStore.keyUid ) == null) {
            this.showWelcome();
        }
        else {
            this.showMainMenu();
        }
    }
    
    private void showMainMenu() {
        LoginScreen.splash.addCommand(this.exitCommand);
        LoginScreen.splash.fullScreen = false;

        // getInt returns 0 for a missing or empty value, so the rf setting becomes 2 when unset or
        // explicitly 0.
        if( SettingsStore.getInt( SettingsStore.keyRf ) == 0 ) {
            SettingsStore.put( SettingsStore.keyRf, "2" );
        }
        
        // Coming from the welcome Yes there is still no uid, so that path ends at the login form.
        // With a uid, the stored name and password go to operation 1, the same operation that OK
        // uses for typed credentials.
        if (SettingsStore.get(SettingsStore.keyUid) == null) {
            ServiceTask.execute( 0, null, this.buildLoginForm());
            return;
        }
        ServiceTask.execute( 1, new Object[] { SettingsStore.get( SettingsStore.keyUname ), SettingsStore.get( SettingsStore.keyPw ) }, MainMenu.getMenu());
    }
    
    private Form buildLoginForm() {
        // The form is built once and reused, so the typed text survives going to Help or About and
        // back.
        if (this.loginForm == null) {
            this.userNameField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            this.passwordField.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
            this.loginForm = new Form(LoginScreen.appTitle);
            this.loginForm.append(this.userNameField);
            this.loginForm.append(this.passwordField);
            final StringItem help = new StringItem("Help", "Login using the same user name and password that you used to create your PC application account");
            this.loginForm.append(help);
            this.loginForm.setCommandListener(this);
            this.loginForm.addCommand(this.exitCommand);
            this.loginForm.addCommand(this.okCommand);
            this.loginForm.addCommand(this.helpCommand);
            this.loginForm.addCommand(this.aboutCommand);
        }
        return this.loginForm;
    }
    
    public static void showConnectionError() {
        // Both error helpers turn off full screen and return to the splash screen once the alert
        // is dismissed.
        LoginScreen.splash.setFullScreenMode( false );
        showAlert( "Internet connection failed", LoginScreen.splash );
    }
    
    public static void showError( String error ) {
        LoginScreen.splash.setFullScreenMode( false );
        showAlert( error, LoginScreen.splash );
    }
    
    public static void switchTo( Displayable d ) {
        LoginScreen.display.setCurrent( d );
    }
    
    public static void showAlert( String text, Displayable next ) {
        final Alert alert = new Alert( LoginScreen.appTitle );
        alert.setString( text );
        // FOREVER keeps the alert up until the user dismisses it; only then does the display
        // switch to next.
        alert.setTimeout( Alert.FOREVER );
        alert.setType( AlertType.INFO );
        LoginScreen.display.setCurrent( alert, next );
    }
    
    public static void exitApp() {
        // Settings are saved before notifyDestroyed, because SettingsStore writes its table to
        // storage only in saveAll.
        SettingsStore.saveAll();
        SecurityCam.exitApp();
    }
    
    public static void playAlarm() {
        // Plays only when the ao setting is unset, empty or 0.
        if( SettingsStore.getInt( SettingsStore.keyAo ) == 0 ) {
            AlertType.ALARM.playSound( LoginScreen.display );
        }
    }
   
    public void commandAction(final Command c, final Displayable d) {
        if (c == this.exitCommand) {
            exitApp();
        }
        else if (c == this.yesCommand) {
            this.showMainMenu();
        }
        else if (c == this.noCommand) {
            this.showHelp();
        }
        else if (c == this.okCommand) {
           // loginForm is non-null here: OK, Help and About are added only to the login form,
           // which buildLoginForm creates before it is shown.
           ServiceTask.execute( 1, new Object[]{ this.userNameField.getString(), this.passwordField.getString() }, this.loginForm );
        }
        else if( c == this.helpCommand ) {
            InfoScreen.create().showHelp( this.loginForm );
        }
        else if( c == this.aboutCommand ) {
            InfoScreen.create().showAbout( this.loginForm );
        }
    }
    
    public static String appTitle = "CamLink";
    public static boolean imageLoaded = true;
    /**
     * Set by the application constructor; every screen change in this class goes through it.
     */
    public static Display display;
    private static SplashCanvas splash;
    private TextField userNameField;
    private TextField passwordField;
    private Form loginForm;
    private Command exitCommand;
    private Command okCommand;
    private Command helpCommand;
    private Command aboutCommand;
    private Command yesCommand;
    private Command noCommand;
    
    static {
        // Created once when the class loads and shared by all instances and the static helpers.
        LoginScreen.splash = new SplashCanvas();
    }
    
    /**
     * Each instance gets its own fields and commands; the command types and priorities decide how
     * the device places them.
     */
    public LoginScreen() {
        this.userNameField = new TextField("User name", "", 40, TextField.ANY);
        this.passwordField = new TextField("Password", "", 40, TextField.PASSWORD);
        this.exitCommand = new Command("Exit", Command.EXIT, 0);
        this.okCommand = new Command("OK", Command.SCREEN, 1);
        this.helpCommand = new Command( "Help", Command.ITEM, 2 );
        this.aboutCommand = new Command( "About", Command.ITEM, 3 );
        this.yesCommand = new Command("Yes", Command.SCREEN, 0);
        this.noCommand = new Command("No", Command.SCREEN, 1);
    }
}
