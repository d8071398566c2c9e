/*
 * Turns an array of provider tokens into ApplicationAccount objects by asking each provider for
 * the account behind the token. call() walks the ControlToken array by index. Stripe tokens are
 * resolved with Stripe's Account API and paired with the Payworks token at the same index, while
 * PayPal Classic tokens are resolved through the PayPal personal-data call. Tokens that fail, or
 * that are of another type, are skipped, so the result can be shorter than the input and its
 * positions need not match the input. The list goes to the listener on success, and an exception
 * thrown out of call() goes to onCollectAccountsFailed.
 */
package co.obvolio.async;

import android.content.Context;

import co.obvolio.api.model.ControlToken;
import co.obvolio.api.model.PaypalClassicToken;
import co.obvolio.api.model.PaypalPersonalData;
import co.obvolio.api.model.PayworksToken;
import co.obvolio.api.model.StripeToken;
import co.obvolio.model.sugar.ApplicationAccount;
import co.obvolio.paypalapi.Paypal;
import co.obvolio.paypalapi.PaypalApiClassic;
import co.obvolio.paypalapi.model.classic.perm.GetBasicPersonalDataResponse;
import co.obvolio.paypalapi.model.classic.perm.PersonalAttribute;
import co.obvolio.paypalapi.model.classic.perm.PersonalData;
import co.obvolio.paypalapi.model.classic.perm.PersonalDataList;
import co.obvolio.services.AccountsService;
import co.obvolio.utils.ApplicationAccountUtils;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Account;

import java.util.ArrayList;
import java.util.List;

public class CollectAccountsAsync extends SafeAsyncTask<ArrayList<ApplicationAccount>> {
    public static final String TAG = CollectAccountsAsync.class.getSimpleName();

    private Context context;
    private ControlToken[] tokens;
    /**
     * Parallel to tokens by index, so pTokens[i] belongs to tokens[i]; it may be null.
     */
    private PayworksToken[] pTokens;
    private CollectAccountsAsyncListener listener;


    public void setListener(CollectAccountsAsyncListener listener) {
        this.listener = listener;
    }

    public CollectAccountsAsync(Context context, ControlToken[] tokens, PayworksToken[] pTokens) {
        this.context = context;
        this.tokens = tokens;
        if (pTokens != null) {
            this.pTokens = pTokens;
        }
    }

    public ArrayList<ApplicationAccount> call() {
        // Stays null when tokens is null, and onSuccess then skips the listener.
        ArrayList<ApplicationAccount> result = null;
        if (tokens != null) {
            result = new ArrayList<>();

            for (int i = 0; i < tokens.length; i++) {
                Account stripeAccount;
                ApplicationAccount acc;
                if (tokens[i] instanceof StripeToken) {

                    StripeToken sToken = (StripeToken) tokens[i];
                    // Missing Payworks data is replaced by a token built from empty strings, so
                    // the Stripe account can still be created.
                    PayworksToken pToken = pTokens != null && pTokens[i] != null ? pTokens[i] : new PayworksToken("", "");
                    stripeAccount = null;
                    // A Stripe token without an access token never yields an account and is
                    // dropped without notice.
                    if (sToken.getAccessToken() != null) {
                        try {
                            stripeAccount = Account.retrieve(sToken.getAccessToken());
                        } catch (AuthenticationException | InvalidRequestException | APIConnectionException | CardException | APIException e) {
                            continue;
                        }
                    }
                    if (stripeAccount != null) {
                        // The name is "Control Account" followed directly by the next id, with no
                        // space: if getNextAccountId gives 3 the name is "Control Account3".
                        acc = ApplicationAccountUtils.makeFromStripeAccount(context,
                                stripeAccount,
                                new AccountsService(),
                                sToken,
                                pToken,
                                "Control Account" + AccountsService.getNextAccountId());
                        result.add(acc);
                    }
                } else if (tokens[i] instanceof PaypalClassicToken) {

                    PaypalClassicToken pToken = (PaypalClassicToken) tokens[i];
                    // The access token and token secret are passed together as a two-element
                    // array.
                    PaypalApiClassic classicApi = Paypal.getApiClassic(new String[]{pToken.getAccessToken(), pToken.getTokenSecret()});
                    GetBasicPersonalDataResponse personalDataResponse = classicApi.retrievePersonalData();
                    // A response carrying any error entry skips this token, and the loop
                    // continues.
                    if (personalDataResponse.getError().size() > 0) {
                        continue;
                    }
                    PersonalDataList personalDataList = personalDataResponse.getResponse();
                    List<PersonalData> pdl = personalDataList.getPersonalData();
                    String classicPayer = "";
                    String classicCompany = classicPayer;
                    String classicFull = classicPayer;
                    String classicFirst = classicPayer;
                    String classicEmail = classicPayer;

                    // Each entry is matched by attribute. A later entry with the same attribute
                    // overwrites an earlier one, and fields with no matching entry keep their
                    // empty default.
                    for (int k = 0; k < pdl.size(); k += 1) {
                        PersonalAttribute att = pdl.get(k).getPersonalDataKey();
                        String val = pdl.get(k).getPersonalDataValue();

                        if (att == PersonalAttribute.HTTPAXSCHEMAORGCOMPANYNAME) {
                            classicCompany = val;
                        }
                        if (att == PersonalAttribute.HTTPSWWWPAYPALCOMWEBAPPSAUTHSCHEMAPAYERID2) {
                            classicPayer = val;
                        }

                        if (att == PersonalAttribute.HTTPAXSCHEMAORGCONTACTEMAIL) {
                            classicEmail = val;
                        }
                        if (att == PersonalAttribute.HTTPAXSCHEMAORGNAMEPERSONFIRST) {
                            classicFirst = val;
                        }
                    }
                    PaypalPersonalData pd = new PaypalPersonalData();
                    pd.setEmail(classicEmail);
                    pd.setFirst(classicFirst);
                    pd.setFull(classicFull);
                    pd.setCompany(classicCompany);
                    pd.setPayer(classicPayer);
                    // Unlike the Stripe path, this name has no space inside the prefix:
                    // "ControlAccount" plus the next id.
                    pd.setName("ControlAccount" + AccountsService.getNextAccountId());
                    acc = ApplicationAccountUtils.makeFromPaypalClassicAccount(context, pd, pToken.getAccessToken(), pToken.getTokenSecret());
                    result.add(acc);

                }
            }
        }
        return result;
    }

    @Override
    public void onSuccess(ArrayList<ApplicationAccount> result) {
        if (listener != null && result != null) {
            listener.onCollectAccountsSuccess(result);
        }
    }

    @Override
    public void onException(Exception exception) {
        if (listener != null) {
            listener.onCollectAccountsFailed(exception);
        }
    }

    public interface CollectAccountsAsyncListener {
        void onCollectAccountsSuccess(ArrayList<ApplicationAccount> result);

        void onCollectAccountsFailed(Exception exception);
    }
}
