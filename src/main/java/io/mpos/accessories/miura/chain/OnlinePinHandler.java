/*
 * Asks the accessory to collect an online PIN and reports the outcome through a listener with
 * success, cancel, bypass and failure paths. sendRequest builds a SetTransactionDataCommand from
 * the transaction amount and currency and, for swiped cards only, the raw track 2 and scheme name.
 * onResponse turns a normal MiuraResponseOnlinePIN into a cancel, a bypass, or a success carrying
 * the PIN block and KSN. An abnormal response reports a generic error, and notifyError routes
 * errors to onOperationFailure.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.messages.MiuraCommand;
import io.mpos.accessories.miura.messages.commands.SetTransactionDataCommand;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.messages.response.MiuraResponseOnlinePIN;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.transactions.DefaultTransaction;

public final class OnlinePinHandler extends AbstractMiuraChainHandler {
    /**
     * Receives every outcome of this handler; the base class is given no callback.
     */
    private GenericOperationSuccessCancelBypassFailureListener onlineListener;
    private DefaultTransaction transaction;
    /**
     * Passed unchanged into the transaction data command.
     */
    private boolean onlineFlag;

    public OnlinePinHandler(MiuraPaymentAccessory accessory, DefaultTransaction transaction,
                            boolean onlineFlag,
                            GenericOperationSuccessCancelBypassFailureListener onlineListener) {
        super(accessory, null);

        this.onlineListener = onlineListener;
        this.transaction = transaction;
        this.onlineFlag = onlineFlag;
    }

    @Override
    protected void notifyError(DefaultMposError error) {
        if (this.onlineListener != null) {
            onlineListener.onOperationFailure(this, error);
        }
    }

    @Override
    public Class[] getResponseClasses() {
        return new Class[] {
                MiuraResponseOnlinePIN.class
        };
    }

    @Override
    public void sendRequest() {
        String amount;
        String currencyCode;
        String currencyExponent;
        String scheme = null;

        CurrencyWrapper currencyHelper = new CurrencyWrapper(transaction.getCurrency());

        // The amount is sent as display text that includes the currency symbol, not as a count of
        // minor units.
        amount = currencyHelper.formatAmountWithSymbol(transaction.getAmount());
        // "%d" renders plain decimal digits; for example, an ISO number of 978 becomes "978" and
        // an exponent of 2 becomes "2".
        currencyCode = String.format("%d", currencyHelper.getIsoNumber());
        currencyExponent = String.format("%d", currencyHelper.getExponent());

        // Stays null, like scheme, for any source other than a swipe; the command is still sent
        // with both null.
        byte[] rawTrack2 = null;

        switch (transaction.getPaymentDetails().getSource()) {
            // Regular and fallback swipes both take track 2 and the scheme from the stored
            // magstripe information.
            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper paymentDetailsMagstripe =
                        new PaymentDetailsMagstripeWrapper(transaction.getPaymentDetails());

                MagstripeInformation magstripeInformation =
                        paymentDetailsMagstripe.getMagstripeInformation();
                rawTrack2 = magstripeInformation.getRawTrack2();

                scheme = paymentDetailsMagstripe.getSchemeName();
                break;
            default:
                // An unsupported source is only logged; no error is reported and the request still
                // goes out.
                Log.w("MiuraOnlinePINChainHandler",
                        "source doesn't support online pin: " + transaction.getPaymentDetails().getSource());

                break;
        }

        MiuraCommand command = new SetTransactionDataCommand(amount, currencyCode,
                currencyExponent, onlineFlag, scheme, rawTrack2).toMessage();

        accessory.sendData(command.serialize());
    }

    @Override
    public void onResponse(MiuraResponse response) {
        if (response instanceof MiuraResponseOnlinePIN) {
            if (!isNormalResponse(response)) {
                reportGenericError();
            } else {
                MiuraResponseOnlinePIN pinResponse =(MiuraResponseOnlinePIN)response;
                String pinBlock = pinResponse.getPinBlock();
                String ksn = pinResponse.getPinKsn();
                // The holder is built before the cancel and bypass checks but is only passed on
                // success.
                TwoValueHolder<String, String> holder = new TwoValueHolder<String, String>(pinBlock,
                        ksn);

                // a single data byte signals cancel (8) or bypass (12)
                if (pinResponse.getData() != null &&
                        pinResponse.getData().length == 1 &&
                        pinResponse.getData()[0] == 8) {

                    onlineListener.onOperationCancel(this);
                } else if (pinResponse.getData() != null && pinResponse.getData().length == 1 &&
                        pinResponse.getData()[0] == 12) {

                    onlineListener.onOperationBypass(this);
                } else {
                    // Any other data, including null, several bytes or a single byte with another
                    // value, counts as success.
                    onlineListener.onOperationSuccess(this, holder);
                }
            }
        }
    }
}
