package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaterStartTest extends AppDriver
{
    static final String[] FIRST_LOGIN = { "wait:Have you setup", "select:Yes", "wait:User name=",
        "type:User name=demo", "type:Password=secret", "select:OK", "wait:Cameras - 2/2" };

    @Test
    public void savedAccountLogsInByItself() throws Exception
    {
        startStub(null);
        String id = "later" + System.currentTimeMillis();
        String[] steps = new String[FIRST_LOGIN.length + 1];
        System.arraycopy(FIRST_LOGIN, 0, steps, 0, FIRST_LOGIN.length);
        steps[FIRST_LOGIN.length] = "select:Exit";
        earlierRun(id, steps);
        stubLog.removeAllElements();
        startApp(id);
        waitFor("Cameras - 2/2");
        assertTrue(logged("command 3 to"));
    }
}
