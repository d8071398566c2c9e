/*
 * Chains five asynchronous calls, each started from the previous one's success callback. The order
 * is the processor's startAuthentication, the security module's startAuthenticationChallenge, the
 * processor's continueAuthentication, the module's completeAuthenticationChallenge, and the
 * processor's completeAuthentication. Every callback is a Step, and all Steps share one failure
 * handler that reports to the outer listener. Because each next call is made only on success, the
 * first failure stops the chain. The outer listener hears success only after the fifth call
 * succeeds.
 */
package io.mpos.accessory.update;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.core.workflows.AbstractWorkflow;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.provider.DefaultProvider;

/**
 * Mutual authentication of accessory and server before an update: server data goes to the
 * accessory, its challenge to the server, the server's answer back to the accessory, and the
 * accessory's result to the server. Any failure ends the workflow.
 */
public class AuthenticationWorkflow extends AbstractWorkflow {

    private final AbstractPaymentAccessory accessory;

    public AuthenticationWorkflow(DefaultProvider provider, AbstractPaymentAccessory accessory) {
        super(provider);
        this.accessory = accessory;
    }

    /**
     * Returns once the first request is issued; all results arrive through the Step callbacks.
     */
    public void authenticate(final GenericOperationSuccessFailureListener<AbstractWorkflow, Void> listener) {
        provider.getAccessoryProcessor().startAuthentication(accessory, new Step<PaymentAccessory, byte[]>(listener) {
            @Override
            public void onOperationSuccess(PaymentAccessory source, byte[] serverData) {
                // The server's data goes to the accessory's security module, which answers with a
                // challenge.
                accessory.getSecurityModule().startAuthenticationChallenge(serverData, new Step<Accessory, AuthenticationChallenge>(listener) {
                    @Override
                    public void onOperationSuccess(Accessory source, AuthenticationChallenge challenge) {
                        // The last three steps continue in answerChallenge. The same outer
                        // listener is passed along, so every Step reports to it.
                        answerChallenge(challenge, listener);
                    }
                });
            }
        });
    }

    private void answerChallenge(AuthenticationChallenge challenge, final GenericOperationSuccessFailureListener<AbstractWorkflow, Void> listener) {
        // The processor takes the accessory's challenge and returns the answer bytes that are
        // handed to the module next.
        provider.getAccessoryProcessor().continueAuthentication(accessory, challenge, new Step<PaymentAccessory, byte[]>(listener) {
            @Override
            public void onOperationSuccess(PaymentAccessory source, byte[] answer) {
                accessory.getSecurityModule().completeAuthenticationChallenge(answer, new Step<Accessory, AuthenticationChallenge>(listener) {
                    @Override
                    public void onOperationSuccess(Accessory source, AuthenticationChallenge result) {
                        // The module's result goes back to the processor for the final call of the
                        // chain.
                        provider.getAccessoryProcessor().completeAuthentication(accessory, result, new Step<Accessory, Void>(listener) {
                            @Override
                            public void onOperationSuccess(Accessory source, Void nothing) {
                                // The result type is Void, so null is the only value that can be
                                // passed.
                                listener.onOperationSuccess(AuthenticationWorkflow.this, null);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * One step of the chain; its failure ends the workflow.
     */
    private abstract class Step<S, T> implements GenericOperationSuccessFailureListener<S, T> {
        /**
         * The outer listener. Step subclasses override only the success method, so every failure
         * lands in onOperationFailure below.
         */
        private final GenericOperationSuccessFailureListener<AbstractWorkflow, Void> listener;

        Step(GenericOperationSuccessFailureListener<AbstractWorkflow, Void> listener) {
            this.listener = listener;
        }

        @Override
        public void onOperationFailure(S source, MposError error) {
            // The failing step's own source is dropped, so the outer listener always sees the
            // workflow as the source, whichever step failed.
            listener.onOperationFailure(AuthenticationWorkflow.this, error);
        }
    }
}
