package co.obvolio;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * The set-up that the tests of the app's jobs share: one stand-in server for a test class, and
 * each test started as in a new process (see DrawerSteps.freshProcess) and leaving none of its
 * preferences to the next one.
 */
public abstract class StandInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, so accounts and devices on the server carry over between tests;
        // each test makes its own users.
        SignedInApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SignedInApp.stopServer();
    }

    @Before
    public void freshProcess() throws Exception {
        DrawerSteps.freshProcess();
    }

    /** The next test's application makes its own PreferenceUtils. */
    @After
    public void dropPreferences() throws Exception {
        SignedInApp.reset();
    }
}
