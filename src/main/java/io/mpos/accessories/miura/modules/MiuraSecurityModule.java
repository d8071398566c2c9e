/*
 * Sets up and checks payment-data encryption on a Miura reader by running chain handlers on the
 * accessory and moving key files to and from it. A status query runs an EncryptionStatusHandler
 * and reports its SRED and PIN states. Initialization runs a P2PE INITIALIZE chain, then downloads
 * four files and returns their text as a key map. Activation uploads nine key files first, then
 * runs a P2PE IMPORT chain. Each chain handler is registered with addAndSetupChainHandler and
 * removed from the accessory inside its own callback before the caller's listener is told. Every
 * method casts mAccessory to MiuraPaymentAccessory.
 */
package io.mpos.accessories.miura.modules;

import io.mpos.accessories.miura.MiuraFileUploader;
import io.mpos.accessories.miura.MiuraPaymentAccessory;
import io.mpos.accessories.miura.support.FileDownloadManager;
import io.mpos.accessories.miura.callbacks.ChainHandlerListener;
import io.mpos.accessories.miura.callbacks.EncryptionDetailsListener;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.chain.EncryptionStatusHandler;
import io.mpos.accessories.miura.chain.KeyOperation;
import io.mpos.accessories.miura.chain.P2PEChainHandler;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.modules.AbstractSecurityModule;
import io.mpos.shared.accessories.modules.AccessoryFile;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.accessories.modules.listener.EncryptionActivateListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.EncryptionInitializeListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class MiuraSecurityModule extends AbstractSecurityModule {
    /**
     * The accessory must be a MiuraPaymentAccessory, because every operation below casts
     * mAccessory to that type and would throw ClassCastException otherwise.
     */
    public MiuraSecurityModule(PaymentAccessory accessory) {
        super(accessory);
    }

    @Override
    public void getEncryptionStatus(final EncryptionGetStatusListener listener) {
        // The handler delivers exactly one of two callbacks, state change or error, and each one
        // unregisters the handler before reporting.
        EncryptionStatusHandler chainHandler = new EncryptionStatusHandler((MiuraPaymentAccessory) mAccessory, new EncryptionDetailsListener() {
            @Override
            public void onEncryptionDetailsChanged(AbstractMiuraChainHandler chainHandler, EncryptionDetailsState sredState, EncryptionDetailsState pinState) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                EncryptionDetails encryptionDetails = new EncryptionDetails();
                // The generic state is always NOT_AVAILABLE here; only the SRED and PIN states
                // come from the reader.
                encryptionDetails.setGenericState(EncryptionDetailsState.NOT_AVAILABLE);
                encryptionDetails.setPinState(pinState);
                encryptionDetails.setSredState(sredState);
                // A null listener is allowed and simply drops the result.
                if (listener != null) {
                    listener.success(mAccessory, encryptionDetails);
                }
            }

            @Override
            public void onError(AbstractMiuraChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                if (listener != null) {
                    listener.failure(mAccessory, error);
                }
            }
        });
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chainHandler);
    }

    @Override
    public void initializeEncryption(final EncryptionInitializeListener encryptionInitializeListener) {
        // On success the reader is expected to have produced the files fetched below; on failure
        // the caller gets the chain's error unchanged.
        P2PEChainHandler chainHandler = new P2PEChainHandler((MiuraPaymentAccessory) mAccessory, KeyOperation.INITIALIZE, new ChainHandlerListener() {

            @Override
            public void onSuccess(AbstractMiuraChainHandler chainHandler) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                // The download starts only after the chain handler has been removed, so the two
                // steps never overlap on the accessory.
                final FileDownloadManager manager = new FileDownloadManager(((MiuraPaymentAccessory) mAccessory));
                manager.setListener(new SuccessFailureListener() {
                    @Override
                    public void onSuccess(Object context) {
                        AccessoryKeysWrapper data = new AccessoryKeysWrapper(new HashMap<String, String>());
                        AccessoryFile file;
                        try {
                            // Each file is looked up by the same name it was queued under, and its
                            // payload is decoded as UTF-8 text into one field of the wrapper; the
                            // caller receives only the underlying map.
                            file = manager.findFile("suggested-iksn.txt");
                            data.setIksn(new String(file.getPayload(), "utf-8"));
                            file = manager.findFile("prod-sign.crt");
                            data.setProductSigning(new String(file.getPayload(), "utf-8"));
                            file = manager.findFile("terminal.crt");
                            data.setTerminal(new String(file.getPayload(), "utf-8"));
                            file = manager.findFile("temp-keyload.crt");
                            data.setTemporaryKeyLoading(new String(file.getPayload(), "utf-8"));
                            encryptionInitializeListener.success(mAccessory, data.getWrappedData());
                        } catch (UnsupportedEncodingException e){
                            Log.e("MiuraSecurityModule", "can't encode utf-8 string", e);
                            encryptionInitializeListener.failure(mAccessory, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                        }

                    }

                    @Override
                    public void onFailure(MposError error) {
                        // Any download error is passed through as is, and no partial key data is
                        // returned.
                        encryptionInitializeListener.failure(mAccessory, error);
                    }
                });

                // These four names must match the findFile lookups above. The listener is set
                // before downloadCurrentFile starts the transfer, so no completion can be missed.
                manager.addFile("suggested-iksn.txt");
                manager.addFile("prod-sign.crt");
                manager.addFile("terminal.crt");
                manager.addFile("temp-keyload.crt");
                manager.downloadCurrentFile();
            }

            @Override
            public void onFailure(AbstractMiuraChainHandler chainHandler, MposError error) {
                ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                encryptionInitializeListener.failure(mAccessory, error);
            }
        });
        ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chainHandler);
    }

    @Override
    public void activateEncryption(final AccessoryKeys accessoryKeys, final EncryptionActivateListener encryptionActivateListener) {
        // The key files must all reach the reader before the IMPORT chain runs, so that chain is
        // only created in the uploader's success callback.
        final MiuraFileUploader fileUploader = new MiuraFileUploader((MiuraPaymentAccessory) mAccessory, new SuccessFailureListener() {
            @Override
            public void onSuccess(Object context) {
                P2PEChainHandler chainHandler = new P2PEChainHandler(((MiuraPaymentAccessory) mAccessory), KeyOperation.IMPORT, new ChainHandlerListener() {
                    @Override
                    public void onSuccess(AbstractMiuraChainHandler chainHandler) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        // Success carries no extra data, with null and false as the last two
                        // arguments.
                        encryptionActivateListener.success(mAccessory, null, false);
                    }

                    @Override
                    public void onFailure(AbstractMiuraChainHandler chainHandler, MposError error) {
                        ((MiuraPaymentAccessory) mAccessory).removeChainHandler(chainHandler);
                        encryptionActivateListener.failure(mAccessory, error);
                    }
                });

                ((MiuraPaymentAccessory) mAccessory).addAndSetupChainHandler(chainHandler);
            }

            @Override
            public void onFailure(MposError error) {
                encryptionActivateListener.failure(mAccessory, error);
            }
        });
        // Nine files are queued in a fixed order: the HSM certificate, then the SRED set with
        // suffix 0001, then the PIN set with suffix 0002. The certificate and IKSNs are sent as
        // text; key blocks, RSA-wrapped keys and signatures are sent as bytes.
        fileUploader.addTextFile("HSM.crt", accessoryKeys.getHsmPublicKey(), true);
        fileUploader.addBytesFile("dukpt-sred-0001.tr31", accessoryKeys.getSredKey(), true);
        fileUploader.addTextFile("dukpt-sred-iksn-0001.txt", accessoryKeys.getSredIksn(), true);
        fileUploader.addBytesFile("kbpk-0001.rsa", accessoryKeys.getSredTerminalManagementKey(), true);
        fileUploader.addBytesFile("kbpk-0001.rsa.sig", accessoryKeys.getSredTerminalManagementSignature(), true);
        fileUploader.addBytesFile("dukpt-pin-0002.tr31", accessoryKeys.getPinKey(), true);
        fileUploader.addTextFile("dukpt-pin-iksn-0002.txt", accessoryKeys.getPinIksn(), true);
        fileUploader.addBytesFile("kbpk-0002.rsa", accessoryKeys.getPinTerminalManagementKey(), true);
        fileUploader.addBytesFile("kbpk-0002.rsa.sig", accessoryKeys.getPinTerminalManagementSignature(), true);
        // Uploading begins only after the whole queue is built. A failure on any file goes
        // straight to the caller's failure callback, and the import is skipped.
        fileUploader.uploadNext();
    }

    /**
     * Both authentication-challenge methods do nothing and never call their listener, so a caller
     * waiting on that listener gets no callback.
     */
    @Override
    public void startAuthenticationChallenge(byte[] blob, GenericOperationSuccessFailureListener operationSuccessFailureListener) {
        // no-op
    }

    @Override
    public void completeAuthenticationChallenge(byte[] blob, GenericOperationSuccessFailureListener operationSuccessFailureListener) {
        // no-op
    }
}
