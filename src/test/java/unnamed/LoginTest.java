/*
 * Walks a first login, checking the login form's commands and its Help and About screens on the
 * way, then that the main menu appears, the account id is in the settings store and the store
 * holds one record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoginTest extends AppDriver
{
    @Test
    public void firstLoginOpensMainMenuAndStoresAccount() throws Exception
    {
        startStub(null);
        startApp(null);
        waitFor("Have you setup");
        select("Yes");
        waitFor("User name=");
        assertEquals("|Exit|OK|Help|About", commands());
        select("Help");
        waitFor("Help|Overview:");
        select("Back");
        waitFor("User name=");
        select("About");
        // About shows vendor, application and version as form items whose labels end in a colon.
        assertTrue(waitFor("About").indexOf("|Vendor:=Example Home Security|Application:=CamLink|Version:=1.0.0") >= 0);
        select("Back");
        waitFor("User name=");
        type("User name", "demo");
        type("Password", "secret");
        select("OK");
        waitFor("Cameras - 2/2");
        assertEquals("1001", SettingsStore.get(SettingsStore.keyUid));
        assertEquals(1, RecordStore.openRecordStore("ixsc2.db", false).getNumRecords());
    }
}
