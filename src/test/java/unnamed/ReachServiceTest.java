/*
 * With the service turning away every path outside /cam/, login still reaches the main menu, the
 * app stores 1 under keyUp, and the camera list call uses only the /cam/ path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReachServiceTest extends AppDriver
{
    @Test
    public void fallsBackToProxiedPathAndKeepsIt() throws Exception
    {
        login("--no-direct", "secret");
        waitFor("Cameras - 2/2");
        assertEquals("1", SettingsStore.get(SettingsStore.keyUp));
        assertTrue(logged("command 9 to www.camservice.example/cam/"));
        assertFalse(logged("command 9 to www.camservice.example:8215"));
    }
}
