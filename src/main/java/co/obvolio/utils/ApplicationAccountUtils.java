/*
 * Turns a linked Stripe or PayPal Classic account into a stored ApplicationAccount row, reusing
 * the row with the same provider account ID, and keeps one row marked active. findOrCreate
 * supplies the row and the make methods fill and save it. unlinkAccount asks the Control API
 * through ControlApiAsync, then deletes the row and, if it was active, gives the active flag to
 * the first remaining account through setActiveAccount.
 */
package co.obvolio.utils;

import android.content.Context;

import co.obvolio.api.ControlApi;
import co.obvolio.api.model.PaypalPersonalData;
import co.obvolio.api.model.PayworksToken;
import co.obvolio.api.model.StripeToken;
import co.obvolio.async.ControlApiAsync;
import co.obvolio.model.ServiceType;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.services.AccountsService;

import com.stripe.model.Account;

import java.util.List;

/**
 * Makes, activates and unlinks the stored ApplicationAccount rows of the providers a user links.
 * A provider account is stored once: making it again updates its row.
 */
public class ApplicationAccountUtils {

    /** "usd,eur"; "" for no list. */
    public static String convertListToString(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String s : list) {
                // A comma goes before every element but the first, so [usd] gives "usd"; a null
                // element is appended as the text null.
                if (sb.length() > 0) sb.append(',');
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static ApplicationAccount makeFromStripeAccount(Context context, Account stripeAccount, AccountsService service,
                                                           StripeToken token, PayworksToken payworksToken, String name) {
        // The Stripe account ID is the lookup key, so linking the same account again updates its
        // row instead of adding one.
        ApplicationAccount acc = findOrCreate(context, stripeAccount.getId(), name, service);
        acc.setService(ServiceType.STRIPE.name());
        acc.setAccountType(ServiceType.STRIPE.name());
        acc.setEmail(stripeAccount.getEmail());
        // Without a display name the email is shown.
        acc.setDisplayName(stripeAccount.getDisplayName() != null ? stripeAccount.getDisplayName() : stripeAccount.getEmail());
        acc.setBusinessName(stripeAccount.getBusinessName());
        acc.setDefaultCurrency(stripeAccount.getDefaultCurrency());
        acc.setTimezone(stripeAccount.getTimezone());
        acc.setCurrencies(convertListToString(stripeAccount.getCurrenciesSupported()));
        // A null chargesEnabled counts as false.
        acc.setChargeAccount(Boolean.TRUE.equals(stripeAccount.getChargesEnabled()));
        acc.setAccessToken(token.getAccessToken());
        acc.setRefreshToken(token.getRefreshToken());
        acc.setPublisableKey(token.getPublishableKey());
        acc.setStripeToken(ControlApi.getGson().toJson(token));
        acc.setSavedToBackend(true);
        acc.save();
        // these setters save the row themselves
        acc.setCountry(stripeAccount.getCountry());
        // Without a Payworks token the merchant fields keep their previous values.
        if (payworksToken != null) {
            acc.setMerchantId(payworksToken.getMerchantId());
            acc.setMerchantKey(payworksToken.getMerchantKey());
        }
        return acc;
    }

    public static ApplicationAccount makeFromPaypalClassicAccount(Context context, PaypalPersonalData pd, String token, String secret) {
        // The PayPal payer ID is the lookup key, and the payer's name names a new row.
        ApplicationAccount acc = findOrCreate(context, pd.getPayer(), pd.getName(), new AccountsService());
        acc.setService(ServiceType.PAYPAL_CLASSIC.name());
        acc.setAccountType(ServiceType.PAYPAL_CLASSIC.name());
        acc.setEmail(pd.getEmail());
        acc.setDisplayName(pd.getEmail());
        acc.setBusinessName(pd.getCompany());
        acc.setAccessToken(token);
        // The secret is kept in the refresh-token field.
        acc.setRefreshToken(secret);
        // PayPal Classic rows are never marked as able to take charges.
        acc.setChargeAccount(false);
        acc.setSavedToBackend(true);
        acc.save();
        return acc;
    }

    /** Makes acc the only active account. */
    public static void setActiveAccount(ApplicationAccount acc) {
        for (ApplicationAccount other : AccountsService.getAccounts()) {
            // Only other active rows are cleared and saved; acc itself is skipped by ID, so it is
            // saved just once, below.
            if (other.isActiveAccount() && !other.getId().equals(acc.getId())) {
                other.setActiveAccount(false);
                other.save();
            }
        }
        acc.setActiveAccount(true);
        acc.save();
    }

    /**
     * Unlinks the account at the Control API, then drops its row (another account becomes active
     * if it was the active one) and tells the listener true.
     */
    public static void unlinkAccount(Context context, final ApplicationAccount account,
                                     final ControlApiAsync.ControlApiAsyncListener<Boolean> listener) {
        // Any service other than PAYPAL_CLASSIC, null included, is unlinked as Stripe.
        final String provider = ServiceType.PAYPAL_CLASSIC.name().equals(account.getService())
                ? ControlApi.PROVIDER_NAME_PAYPAL_CLASSIC : ControlApi.PROVIDER_NAME_STRIPE;
        new ControlApiAsync<Boolean>(context) {
            @Override
            public Boolean call() {
                // The row is deleted only in onSuccess, after this call has returned.
                ControlApi.unlinkProvider(deviceId, account.getAccountId(), provider);
                return true;
            }

            @Override
            protected void onSuccess(Boolean result) throws Exception {
                // Read before the delete so the hand-over below knows whether the removed row held
                // the active flag.
                boolean wasActive = account.isActiveAccount();
                new AccountsService().deleteAccountById(account.getId());
                List<ApplicationAccount> left = AccountsService.getAccounts();
                // With rows left, the first listed one becomes active; with none left, no row is
                // active.
                if (wasActive && !left.isEmpty()) {
                    setActiveAccount(left.get(0));
                }
                if (listener != null) listener.onSuccess(result);
            }

            @Override
            protected void onException(Exception exception) throws RuntimeException {
                super.onException(exception);
                // The listener hears of the failure after the base handling, and the row is kept.
                if (listener != null) listener.onException(exception);
            }
        }.execute();
    }

    private static ApplicationAccount findOrCreate(Context context, String accountId, String name, AccountsService service) {
        // A null account ID never matches a stored row, so each such call makes a new one.
        ApplicationAccount acc = accountId != null ? AccountsService.findByAccountId(accountId) : null;
        if (acc == null) {
            acc = new ApplicationAccount(context);
            acc.setAccountId(accountId);
            acc.setName(name);
            acc.setCreated(System.currentTimeMillis());
            // the first account of the service is the active one
            acc.setActiveAccount(!service.hasAccounts());
        }
        return acc;
    }
}
