/*
 * Entry point of the application: the platform creates it, and it passes the Display to
 * LoginScreen and exposes static exit and resume helpers.
 */
package com.aldelin.security;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.LoginScreen;

public class SecurityCam extends MIDlet {
    public SecurityCam() {
        // The static reference lets exitApp and resumeApp work from any class, but only after this
        // constructor has run.
        midlet = this;
        LoginScreen.display = Display.getDisplay( this );
    }
    
    public void destroyApp( final boolean unconditional ) throws MIDletStateChangeException {
    }
    
    public void pauseApp() {
    }
    
    /**
     * Runs on the first start and again on each resume after a pause, so the splash screen is
     * shown each time.
     */
    public void startApp() throws MIDletStateChangeException {
        loginScreen.showSplash();
    }
    
    public static MIDlet getMidlet() {
        return midlet;
    }
    
    public static void exitApp() {
        midlet.notifyDestroyed();
    }
    
    public static void resumeApp() {
        midlet.resumeRequest();
    }
    
    private LoginScreen loginScreen = new LoginScreen();
    private static MIDlet midlet;
}
