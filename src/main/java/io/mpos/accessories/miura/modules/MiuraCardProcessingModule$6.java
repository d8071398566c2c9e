package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.chain.OnlinePinHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessCancelBypassFailureListener;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.helper.ByteHelper;

/**
 * Callback for online PIN entry. Unlike the other callbacks it has no null check, so a null
 * listener throws on every outcome, but only after the handler is removed.
 */
final class MiuraCardProcessingModule$6 implements GenericOperationSuccessCancelBypassFailureListener {

    private MiuraCardProcessingModule module;
    private CardProcessingRequestPINListener listener;
    private DefaultTransaction transaction;

    MiuraCardProcessingModule$6(MiuraCardProcessingModule handler, CardProcessingRequestPINListener listener1, DefaultTransaction transaction1) {
        this.module = handler;
        this.listener = listener1;
        this.transaction = transaction1;
    }

    @Override
    public final void onOperationBypass(final Object o) {
        // The source object must be the OnlinePinHandler that was set up, otherwise the cast
        // throws before the handler can be removed.
        OnlinePinHandler handler = (OnlinePinHandler) o;
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
        this.listener.bypass(module.mAccessory, transaction);
    }

    @Override
    public final void onOperationCancel(final Object o) {
        OnlinePinHandler handler = (OnlinePinHandler) o;
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
        this.listener.cancel(module.mAccessory, transaction);
    }

    @Override
    public final void onOperationFailure(final Object o, final MposError mposError) {
        OnlinePinHandler handler = (OnlinePinHandler) o;
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
        this.listener.failure(module.mAccessory, transaction, mposError);
    }

    @Override
    public final void onOperationSuccess(final Object o, final Object o1) {
        OnlinePinHandler handler = (OnlinePinHandler) o;
        // The result is expected to be a pair of strings: the first is hex text that is turned
        // into bytes, the second is passed on as given.
        TwoValueHolder<String, String> twoValueHolder = (TwoValueHolder<String, String>) o1;
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(handler);
        // fromHexString turns "0A1B" into the two bytes 0x0A and 0x1B.
        this.listener.success(module.mAccessory, transaction, ByteHelper.fromHexString(twoValueHolder.getFirst()), twoValueHolder.getSecond());
    }
}
