/*
 * With no service started, the first setup step ends in a connection error.
 */
package unnamed;

import org.junit.Test;

public class NoServiceTest extends AppDriver
{
    @Test
    public void noServiceEndsInErrorAlert() throws Exception
    {
        startApp(null);
        waitFor("Have you setup");
        select("Yes");
        waitFor("Internet connection failed");
    }
}
