/*
 * A new start on a stored account logs in by itself, sending login command 3.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaterStartTest extends AppDriver
{
    @Test
    public void savedAccountLogsInByItself() throws Exception
    {
        startAgainAfter(new String[] { "select:Exit" });
        waitFor("Cameras - 2/2");
        assertTrue(logged("command 3 to"));
    }
}
