package io.mpos.internal.workflow.callbacks;

import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * All events of a payment step in one callback. A workflow overrides the ones it handles; the step's events map onto them as the separate callbacks do (start: complete, processing: declined, success: continue, pin bypass: bypass, failure: error).
 */
public interface FragmentCallback {
    /**
     * An event that is not overridden falls through to a generic callback, so overriding
     * onComplete also covers onStart. onFinish, onIdleScreen and onTransactionChanged do nothing
     * by default.
     */
    default void onStart() { onComplete(); };

    default void onProcessing() { onDeclined(); };

    default void onFinish() { };

    default void onIdleScreen() { };

    default void onSuccess() { onContinue(); };

    default void onFailure(MposError error) { onError(error); };

    default void onUnableOnline(MposError error) { onError(error); };

    default void onPinBypassed() { onBypass(); };

    default void onTransactionChanged(DefaultTransaction fromTransaction, DefaultTransaction toTransaction) { };

    default void onComplete() { };

    default void onContinue() { };

    default void onDeclined() { };

    default void onSignatureRequired() { };

    default void onBypass() { };

    default void onAbort() { };

    default void onError(MposError error) { };
}
