/*
 * Every method calls its listener's success directly before returning, so the caller's callback
 * runs inside the call. Encryption status and activation both report the details held by the mock
 * accessory. Initialization reports a new empty map, and activation passes false as its flag. Both
 * authentication steps turn the given bytes into the challenge text, so a workflow's data passes
 * back through them.
 */
package io.mpos.internal.mock.modules;

import io.mpos.mock.accessory.MockPaymentAccessory;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

import java.util.HashMap;

/**
 * Security module of the mock reader: reports the reader's encryption details and accepts every
 * key and authentication step.
 */
public class MockSecurityModule extends AbstractSecurityModule {

    public MockSecurityModule(MockPaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getEncryptionStatus(EncryptionGetStatusListener listener) {
        // The constructor accepts only a MockPaymentAccessory, which is what lets this cast hold
        // for the accessory set through it.
        listener.success(mAccessory, ((MockPaymentAccessory) mAccessory).getEncryptionDetails());
    }

    @Override
    public void initializeEncryption(EncryptionInitializeListener listener) {
        // A new empty map is created for each call.
        listener.success(mAccessory, new HashMap<String, Object>());
    }

    @Override
    public void activateEncryption(AccessoryKeys accessoryKeys, EncryptionActivateListener listener) {
        listener.success(mAccessory, ((MockPaymentAccessory) mAccessory).getEncryptionDetails(), false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void startAuthenticationChallenge(byte[] blob, GenericOperationSuccessFailureListener listener) {
        // new String(blob) decodes with the platform's default charset. The second field of the
        // challenge is left null.
        listener.onOperationSuccess(mAccessory, new AuthenticationChallenge(new String(blob), null));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void completeAuthenticationChallenge(byte[] blob, GenericOperationSuccessFailureListener listener) {
        // The completion step builds its challenge the same way as the start step.
        listener.onOperationSuccess(mAccessory, new AuthenticationChallenge(new String(blob), null));
    }
}
