/*
 * A wrong password brings the service's login error to the screen.
 */
package unnamed;

import org.junit.Test;

public class LoginErrorTest extends AppDriver
{
    @Test
    public void wrongPasswordShowsServiceError() throws Exception
    {
        login(null, "wrong");
        waitFor("Invalid user name or password");
    }
}
