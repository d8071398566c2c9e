/*
 * Runs the sign-up path on the older screens by clearing the static PreferenceUtils.NEW_DESIGN
 * flag before the test and setting it back afterwards. The test launches the app, opens the
 * register form from the get-started button, signs up, and follows each activity the app starts.
 * At every step it checks where the app has landed and what state it keeps. After sign-up that is
 * the connect screen, logged in, with no providers. After Stripe authorisation it is onboarding,
 * with the new shop as the active account. Finally it is the main screen, marked as onboarded.
 */
package co.obvolio.account;

import co.obvolio.StandInTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import co.obvolio.R;
import co.obvolio.SignedInApp;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.ConnectActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.ui.OnboardingActivity;
import co.obvolio.utils.ActivityUtils;
import co.obvolio.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The older screen set (PreferenceUtils.NEW_DESIGN set to false after the application is created,
 * before MainActivity is launched): a new user signs up on the old form, connects a Stripe account
 * and goes through onboarding to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OldDesignOnboardingTest extends StandInTest {

    @Before
    public void oldDesign() throws Exception {
        // The flag is static, so it holds for the whole process until something resets it.
        PreferenceUtils.NEW_DESIGN = false;
    }

    @After
    public void newDesign() {
        // The flag is put back even when the test fails, so later tests in the same process see
        // the new design.
        PreferenceUtils.NEW_DESIGN = true;
    }

    @Test
    public void signUpConnectAndOnboarding() throws Exception {
        Activity start = SignedInApp.launch();
        start.findViewById(R.id.txtGetStarted).performClick();
        View form = start.findViewById(R.id.register_container);
        // nanoTime gives each run a different address, so sign-up never reuses an earlier
        // account's email.
        String email = "new-" + System.nanoTime() + "@example.com";
        ((EditText) form.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) form.findViewById(R.id.txtPassword)).setText(SignedInApp.PASSWORD);
        form.findViewById(R.id.btnSignUp).performClick();
        Activity connect = SignedInApp.follow();
        assertTrue(connect instanceof ConnectActivity);
        assertTrue(PreferenceUtils.getInstance(connect).isUserLogged());
        // Sign-up alone connects nothing, so the account has no providers yet.
        assertEquals(0, AccountJobsTest.account(email).providers.size());

        AccountJobsTest.click(connect, R.id.cardButtonStripe);
        ConnectStripeTest.authorize(connect, "first-shop@example.com");
        Activity onboarding = SignedInApp.follow();
        assertTrue(onboarding instanceof OnboardingActivity);
        assertTrue(ActivityUtils.isOnboarding());
        // The account just authorised becomes the active one.
        assertEquals("first-shop@example.com", AccountsService.getActiveAccount().getEmail());

        onboarding.findViewById(R.id.btnOnboardingDone).performClick();
        Activity main = SignedInApp.follow();
        assertTrue(main instanceof MainActivity);
        assertTrue(PreferenceUtils.getInstance(main).hasOnboarded());
        // Tapping done leaves onboarding mode, which isOnboarding reported as true a step earlier.
        assertFalse(ActivityUtils.isOnboarding());
    }
}
