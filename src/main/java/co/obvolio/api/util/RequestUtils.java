/*
 * Builds the two request objects that carry a provider token. Each factory picks the request's
 * generic type from the runtime class of the ControlToken, attaches the token, then copies the
 * plain string fields onto it. Only StripeToken and PaypalClassicToken are handled, and any other
 * token, including null, yields a null request, so callers must check the result before sending
 * it. The two methods share no state and may be called in any order.
 */
package co.obvolio.api.util;

import co.obvolio.api.model.ControlToken;
import co.obvolio.api.model.PaypalClassicToken;
import co.obvolio.api.model.StripeToken;
import co.obvolio.api.net.request.LinkProviderRequest;
import co.obvolio.api.net.request.RegisterExistingRequest;

public class RequestUtils {
    /**
     * Returns a RegisterExistingRequest holding the token and the device and account details, or
     * null when the token is neither of the two supported kinds.
     */
    public static RegisterExistingRequest makeRegisterExistingRequest(String name,
                                                                      String email,
                                                                      String pushToken,
                                                                      String stripeEmail,
                                                                      String stripeId,
                                                                      String isTablet,
                                                                      ControlToken token) {
        RegisterExistingRequest req = null;
        // instanceof is false for null, so a null token falls through both branches and the method
        // returns null.
        if (token instanceof StripeToken) {
            req = new RegisterExistingRequest<StripeToken>();
            StripeToken stripeToken = (StripeToken) token;
            req.setStripeToken(stripeToken);

        } else if (token instanceof PaypalClassicToken) {
            req = new RegisterExistingRequest<PaypalClassicToken>();
            PaypalClassicToken paypalToken = (PaypalClassicToken) token;
            req.setStripeToken(paypalToken);
        }
        // The fields are copied only when a request was built; the isTablet string is stored
        // unchanged as the platform value.
        if (req != null) {
            //change deviceName
            req.setDeviceName(name);
            req.setPushToken(pushToken);
            req.setControlEmail(email);
            req.setStripeEmail(stripeEmail);
            req.setStripeId(stripeId);
            req.setPlatform(isTablet);
        }
        return req;
    }

    /**
     * Uses the same type dispatch as above; accountId is not copied onto the request, only
     * deviceId and the two provider fields.
     */
    public static LinkProviderRequest makeLinkProviderRequest(String deviceId,
                                                              String accountId,
                                                              String providerEmail,
                                                              String providerAccountId,
                                                              ControlToken token) {
        LinkProviderRequest req = null;
        if (token instanceof StripeToken) {
            req = new LinkProviderRequest<StripeToken>();
            StripeToken stripeToken = (StripeToken) token;
            req.setProviderToken(stripeToken);

        } else if (token instanceof PaypalClassicToken) {
            req = new LinkProviderRequest<PaypalClassicToken>();
            PaypalClassicToken paypalToken = (PaypalClassicToken) token;
            req.setProviderToken(paypalToken);
        }
        if (req != null) {
            req.setDeviceId(deviceId);
            req.setProviderAccountId(providerAccountId);
            req.setProviderEmail(providerEmail);

        }
        return req;
    }


}
