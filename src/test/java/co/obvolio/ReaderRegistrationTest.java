/*
 * Registers a card reader through the old design's Settings list. Class setup points
 * "payworks.api.url" at the test server's /payworks path. Before each test, NEW_DESIGN is switched
 * off (and restored afterwards), ShadowMediaPlayer gets a media info provider, and a user with a
 * Stripe account is created. register signs in through the login form, opens Settings, clicks the
 * "Chip and PIN reader" row, types the serial into the dialog and presses Register. A known serial
 * ends with the reader assigned to a merchant and linked at the Control API; an unknown one leaves
 * an error and no merchant id.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ControlApiHandler;

/**
 * Registering a card reader in the older design's settings: the merchant, its secret key
 * and the reader's assignment at the provider's API stand-in, then the link at the Control API.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRegistrationTest extends StandInTest {

    /**
     * A new user is created for each test in oldDesign.
     */
    private SignedInApp user;

    @BeforeClass
    public static void up() throws Exception {
        System.setProperty("payworks.api.url", SignedInApp.server.url() + "/payworks");
    }

    @AfterClass
    public static void down() {
        System.clearProperty("payworks.api.url");
    }

    @Before
    public void oldDesign() throws Exception {
        // NEW_DESIGN is static, so it would stay off for every later test if newDesign did not set
        // it back.
        PreferenceUtils.NEW_DESIGN = false;
        // Gives every data source an empty MediaInfo, which Robolectric's ShadowMediaPlayer needs
        // before it can prepare a source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        user = SignedInApp.newUser().connectStripe();
    }

    @After
    public void newDesign() {
        PreferenceUtils.NEW_DESIGN = true;
    }

    /** Signs in on the old design, opens the reader's setting and types the serial number into its dialog. */
    private Dialog register(String serial) throws Exception {
        // Signs in through the launch screen's form rather than signIn, and follow returns the
        // activity started next.
        Activity screen = SignedInApp.launch();
        View form = screen.findViewById(R.id.login_container);
        ((EditText) form.findViewById(R.id.txtEmail)).setText(user.email);
        ((EditText) form.findViewById(R.id.txtPassword)).setText(SignedInApp.PASSWORD);
        form.findViewById(R.id.btnSignIn).performClick();
        MainActivity main = (MainActivity) SignedInApp.follow();
        DrawerSteps.open(main, MainActivity.MENU_SETTINGS);
        // The old settings screen is a ListView with id android.R.id.list inside the fragment in
        // frame_container.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(android.R.id.list);
        // Each row is built with getView and clicked when its visible texts contain the label; the
        // loop does not stop, so every matching row is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppStart.visibleTexts(row).contains("Chip and PIN reader")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
            }
        }
        // Lets the main looper run so the reader dialog is shown before the latest dialog is read.
        DrawerSteps.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_device_sn)).setText(serial);
        dialog.findViewById(R.id.buttonRegister).performClick();
        return dialog;
    }

    @Test
    public void registersTheReaderOnANewMerchantAndLinksIt() throws Exception {
        // The serial must be known at the provider API before it can be assigned.
        SignedInApp.server.payworks().addReader("M010-123456");
        Dialog dialog = register("M010-123456");
        waitUntil("the dialog to close", () -> !dialog.isShowing());

        // The merchant id is read from the active account after registration, since registering
        // creates the merchant.
        String merchantId = AccountsService.getActiveAccount().getMerchantId();
        assertTrue(SignedInApp.server.payworks().readersOf(merchantId).contains("M010-123456"));
        ControlApiHandler.Provider linked = SignedInApp.server.controlApi().accounts.get(user.accountId).providers.get(user.stripeAccountId);
        assertEquals(merchantId, linked.merchantId);
        assertEquals(AccountsService.getActiveAccount().getMerchantKey(), linked.merchantKey);
        assertEquals("M010-123456", linked.readerSn);
        // The serial is also kept in preferences under "pref_chip_and_pin_reader".
        assertEquals("M010-123456", PreferenceUtils.getInstance(RuntimeEnvironment.getApplication()).getString("pref_chip_and_pin_reader"));
    }

    @Test
    public void anUnknownSerialNumberRegistersNothing() throws Exception {
        Dialog dialog = register("NO-SUCH-READER");
        TextView status = (TextView) dialog.findViewById(R.id.device_registering_text);
        // Polls the dialog's status text until it shows the failure message.
        waitUntil("the error", () -> "The reader could not be registered".equals(status.getText().toString()));
        // The serial field is enabled again after the failure, so the user can type another
        // serial.
        assertTrue(dialog.findViewById(R.id.edit_device_sn).isEnabled());
        // Nothing was linked, so the provider entry at the Control API still has no merchant id.
        assertNull(SignedInApp.server.controlApi().accounts.get(user.accountId).providers.get(user.stripeAccountId).merchantId);
    }
}
