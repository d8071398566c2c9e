package co.obvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import co.obvolio.reskin.ui.account.ControlConnectActivity;
import co.obvolio.reskin.ui.account.ControlLoginFragment;
import co.obvolio.utils.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start from its launcher with the stand-in Control API running: the first start
 * activates the device there, stores the id, and lands a user who is not signed in on sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStart.stopServer();
    }

    @Test
    public void firstStartActivatesTheDeviceAndShowsSignIn() throws Exception {
        Activity screen = AppStart.launch();

        assertTrue(screen instanceof ControlConnectActivity);
        assertTrue(((ControlConnectActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof ControlLoginFragment);
        String deviceId = PreferenceUtils.getInstance(screen).getDeviceId();
        // Exactly one device means the first start registered the device once and did not repeat
        // it.
        assertEquals(1, AppStart.server.controlApi().devices.size());
        assertTrue(AppStart.server.controlApi().devices.containsKey(deviceId));
        assertTrue(PreferenceUtils.getInstance(screen).getBoolean(PreferenceUtils.HAS_CONTROL_DEVICE_ID));
    }
}
