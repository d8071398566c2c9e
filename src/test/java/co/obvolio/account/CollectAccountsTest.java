package co.obvolio.account;

import co.obvolio.StandInTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.obvolio.SignedInApp;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Sign-in of a user with a linked Stripe account: the app collects the linked accounts from the
 * Control API and Stripe, stores them, and the main screen's drawer shows the active one.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectAccountsTest extends StandInTest {

    @Test
    public void signInCollectsTheLinkedStripeAccount() throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe().withSampleData();

        MainActivity main = user.signIn();

        List<ApplicationAccount> accounts = AccountsService.getAccounts();
        // Exactly one: the single linked Stripe account, with nothing duplicated.
        assertEquals(1, accounts.size());
        ApplicationAccount acc = AccountsService.getActiveAccount();
        assertEquals(user.stripeAccountId, acc.getAccountId());
        // The stored access token is the key connectStripe() gave the user.
        assertEquals(user.stripeKey, acc.getAccessToken());
        // connectStripe() authorises the Stripe user named "shop-" plus the user's email.
        assertEquals("shop-" + user.email, acc.getEmail());
        assertTrue(acc.isChargeAccount());
        assertEquals(user.accountId, PreferenceUtils.getInstance(main).getControlAccountId());
        assertEquals(user.email, PreferenceUtils.getInstance(main).getPrefUserLoggedEmail());
    }
}
