package unnamed;

import org.junit.Test;

public class LoginErrorTest extends AppDriver
{
    @Test
    public void wrongPasswordShowsServiceError() throws Exception
    {
        startStub(null);
        startApp(null);
        waitFor("Have you setup");
        select("Yes");
        waitFor("User name=");
        type("User name", "demo");
        type("Password", "wrong");
        select("OK");
        waitFor("Invalid user name or password");
    }
}
