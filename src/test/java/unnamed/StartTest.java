/*
 * On a start with no stored account, a splash canvas comes first, then the setup question with Yes
 * and No; No leads to a screen whose only command is Exit.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppDriver
{
    @Test
    public void splashThenWelcomeThenDesktopHelp() throws Exception
    {
        startApp(null);
        waitUntil("splash", new Check() { boolean ok() { return current() instanceof SplashCanvas; } });
        waitFor("Have you setup and installed CamLink on your PC?");
        assertTrue(commands().indexOf("|Yes|No") >= 0);
        select("No");
        waitFor("Desktop download");
        assertTrue(commands().equals("|Exit"));
    }
}
