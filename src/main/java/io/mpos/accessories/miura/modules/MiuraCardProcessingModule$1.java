package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.callbacks.CardStatusListener2;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.paymentdetails.MagstripeInformation;

/**
 * Callback for card detection. It removes the finished handler from the accessory first, then
 * forwards the result, and drops the result when no listener was given.
 */
final class MiuraCardProcessingModule$1 implements CardStatusListener2 {

    private MiuraCardProcessingModule module;
    private CardProcessingDetectCardListener listener;

    MiuraCardProcessingModule$1(MiuraCardProcessingModule handler, CardProcessingDetectCardListener listener1) {
        this.module = handler;
        this.listener = listener1;
    }

    @Override
    public final void onFailure(final AbstractMiuraChainHandler chainHandler, final MposError error) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        if (listener != null) {
            // The accessory is reported instead of the chain handler, so callers never see the
            // handler itself.
            this.listener.failure(module.mAccessory, error);
        }
    }

    @Override
    public final void onCancelled(final AbstractMiuraChainHandler chainHandler, final AbstractCardProcessingModule.CancelReason reason) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        if (listener != null) {
            this.listener.cancel(module.mAccessory, reason);
        }
    }

    /**
     * magstripeInformation is passed through unchanged and may be absent for card types that are
     * not magstripe.
     */
    @Override
    public final void onCardDetected(final AbstractMiuraChainHandler chainHandler, final AbstractCardProcessingModule.CardType cardType, final MagstripeInformation magstripeInformation) {
        ((MiuraPaymentAccessory) module.mAccessory).removeChainHandler(chainHandler);
        if (listener != null) {
            this.listener.success(module.mAccessory, cardType, magstripeInformation);
        }
    }
}
