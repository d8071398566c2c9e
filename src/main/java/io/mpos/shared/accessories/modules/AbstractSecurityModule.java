/*
 * Declares the asynchronous key operations of an accessory: reading the encryption status,
 * initializing encryption and activating it with a set of accessory keys. Each operation reports
 * to its own listener type.
 */
package io.mpos.shared.accessories.modules;

import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

/**
 * Key handling and authentication of a payment accessory.
 */
public abstract class AbstractSecurityModule extends AbstractModule {

    public AbstractSecurityModule(PaymentAccessory paymentAccessory) {
        super(paymentAccessory);
    }

    public abstract void getEncryptionStatus(EncryptionGetStatusListener listener);

    public abstract void initializeEncryption(EncryptionInitializeListener listener);

    public abstract void activateEncryption(AccessoryKeys accessoryKeys, EncryptionActivateListener listener);

    /**
     * The authentication challenge takes two calls, start and complete. Each passes an opaque byte
     * blob and reports only success or failure through the generic listener.
     */
    public abstract void startAuthenticationChallenge(byte[] blob, GenericOperationSuccessFailureListener listener);

    public abstract void completeAuthenticationChallenge(byte[] blob, GenericOperationSuccessFailureListener listener);
}
