/*
 * Builds one workflow fragment per payment step. Each method returns a new instance constructed
 * directly from its arguments, with no caching or shared state, so repeated calls for the same
 * step give distinct fragments. Every method passes a FragmentCallback, which selects the
 * single-callback constructor of fragments that offer more than one.
 */
package io.mpos.payment.workflow;

import io.mpos.internal.workflow.callbacks.FragmentCallback;
import io.mpos.internal.workflow.callbacks.ResultCallback;
import io.mpos.internal.workflow.callbacks.VerificationCallback;
import io.mpos.refund.emv.PaymentWorkflow;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Factory class to create new workflow fragments.
 * <p>
 * Each fragment handles a single step of the payment workflow.
 */
public class FragmentFactory {
    public AbortTransactionWorkflow createStartFragment(DefaultTransaction transaction, DefaultProvider provider, FragmentCallback callback) {
        return new AbortTransactionWorkflow(transaction, provider, callback);
    }

    public ExecuteWorkflow createAccessoryFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow paymentWorkflow, FragmentCallback callback) {
        return new ExecuteWorkflow(transaction, provider, paymentWorkflow, callback);
    }

    /**
     * No PaymentWorkflow is taken here; OnlinePinFragment supplies null to its parent itself, and
     * bypassAllowed is forwarded unchanged to the PIN request.
     */
    public OnlinePinFragment createOnlinePinFragment(DefaultTransaction transaction, DefaultProvider provider, boolean bypassAllowed, FragmentCallback callback) {
        return new OnlinePinFragment(transaction, provider, bypassAllowed, callback);
    }

    /**
     * The verification callback receives the verified flag separately from callback.
     */
    public IdentificationFragment createIdentificationFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, ResultCallback verificationCallback, FragmentCallback callback) {
        return new IdentificationFragment(transaction, provider, workflow, verificationCallback, callback);
    }

    /**
     * signatureCallback receives the verification outcome, while the signature itself is written
     * into the payment details by the fragment.
     */
    public SignatureFragment createSignatureFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, VerificationCallback signatureCallback, FragmentCallback callback) {
        return new SignatureFragment(transaction, provider, workflow, signatureCallback, callback);
    }

    public FinalizeFragment createFinalizeFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, FragmentCallback callback) {
        return new FinalizeFragment(transaction, provider, workflow, callback);
    }

    public VoidFragment createVoidFragment(DefaultTransaction transaction, DefaultProvider provider, PaymentWorkflow workflow, FragmentCallback callback) {
        return new VoidFragment(transaction, provider, workflow, callback);
    }
}
