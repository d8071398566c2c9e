/*
 * Base for the Miura request and response steps. A subclass builds and sends its command in
 * sendRequest, names the response types it understands in getResponseClasses, and handles replies
 * in onResponse. The accessory feeds raw responses through handleResponse, which first converts
 * them with each class's static wrap method. Errors are funnelled through notifyError, and the
 * state fields start at fixed defaults that abort and requestAbort change.
 */
package io.mpos.accessories.miura.chain;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.errors.ErrorType;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.errors.DefaultMposError;

import java.lang.reflect.Method;

public abstract class AbstractMiuraChainHandler {

    protected final ChainHandlerListener callback;

    protected final MiuraPaymentAccessory accessory;

    // state specific stuff
    protected ChainState state;
    protected int stage;
    protected AbstractCardProcessingModule.CancelReason cancelReason;
    protected AbstractCardProcessingModule.FallbackStatus fallbackStatus;
    protected AbstractCardProcessingModule.EmvErrorType emvErrorType;

    protected AbstractMiuraChainHandler(final MiuraPaymentAccessory accessory, final ChainHandlerListener callback) {
        // callback may be null
        this.accessory = accessory;
        this.callback = callback;
        this.state = ChainState.NORMAL;
        this.stage = FailureAction.DEFAULT;
        this.cancelReason = AbstractCardProcessingModule.CancelReason.UNKNOWN;
        this.fallbackStatus = AbstractCardProcessingModule.FallbackStatus.UNKNOWN;
        this.emvErrorType = AbstractCardProcessingModule.EmvErrorType.UNKNOWN;
    }

    /**
     * A null response is never counted as normal, so subclasses can pass an unwrapped null here
     * without a null check.
     */
    protected static boolean isNormalResponse(final MiuraResponse responseMessage) {

        // The normal completed reply, which the handlers count as success.
        return responseMessage != null && responseMessage.getSWCode() == MiuraResponse.CODE_NORMAL_PROCESSING;
    }

    public abstract Class[] getResponseClasses();

    public abstract void sendRequest();

    protected abstract void notifyError(final DefaultMposError mposError);

    /**
     * Marks the chain as waiting for a transaction abort and at once reports a generic accessory
     * error through the subclass's notifyError; requestAbort below only changes the state and
     * always returns true.
     */
    public void abort() {
        this.state = ChainState.AWAITING_TRANSACTION_ABORT;
        reportGenericError();
    }

    // returns the response wrapped by the first response class that accepts it
    private MiuraResponse wrapResponse(final MiuraResponse response) {
        if (response == null) {
            return null;
        }
        // Each class is tried in array order through reflection. The first wrap call that returns
        // without throwing decides the result, even if that result is null, and classes whose
        // lookup or call throws are skipped by the catch.
        for (final Class respClass : getResponseClasses()) {
            try {
                final Method wrapMethod = respClass.getMethod("wrap", MiuraResponse.class);
                final MiuraResponse wrappedResponse = (MiuraResponse) wrapMethod.invoke(null, response);

                return wrappedResponse;
            } catch (final Exception e) {
                if (e.getLocalizedMessage() != null) {
                    new StringBuilder("Internal reflection exception=").append(e.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    public final boolean isWrappable(final MiuraResponse response) {
        return wrapResponse(response) != null;
    }

    public abstract void onResponse(final MiuraResponse data);

    public final void handleResponse(final MiuraResponse response) {
        onResponse(wrapResponse(response));
    }

    protected final void reportGenericError() {

        notifyError(new DefaultMposError(ErrorType.ACCESSORY_ERROR));
    }

    public boolean requestAbort() {
        this.state = ChainState.AWAITING_TRANSACTION_ABORT;
        return true;
    }
}
