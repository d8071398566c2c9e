/*
 * Drives a Miura payment terminal: it declares the terminal's type and features, wires the
 * device-specific modules and components, and routes incoming bytes to the chain handlers waiting
 * for responses. Received data passes through an ISO block frame reader, a chained-message
 * reassembler and response parsing, and then dispatchResponse offers each response to registered
 * handlers, newest first. The handler deque is shared between the receive path and callers that
 * add, remove or abort handlers, so changes to it synchronize on the deque. Connecting runs in a
 * background task and reports through pendingListener, which the setup and reconnect listeners
 * also read and clear. It also checks whitelist requirements for configuration, firmware and
 * software updates, and extracts card and verification data from ICC TLV lists.
 */
package io.mpos.accessories.miura;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.miura.components.MiuraInteractionComponent;
import io.mpos.accessories.miura.components.MiuraReadCardComponent;
import io.mpos.accessories.miura.components.MiuraTippingComponent;
import io.mpos.accessories.miura.chain.AbstractMiuraChainHandler;
import io.mpos.accessories.miura.tags.CvmType;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.SredKeySerialNumberTlv;
import io.mpos.accessories.miura.tags.TagAccountNumber;
import io.mpos.accessories.miura.tags.TagAlternateTrack2Data;
import io.mpos.accessories.miura.tags.TagCvmResults;
import io.mpos.accessories.miura.tlv.TagPinBlock;
import io.mpos.accessories.miura.tlv.TagPinKsn;
import io.mpos.accessories.miura.tags.TagTrack2Data;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.modules.MiuraCardProcessingModule;
import io.mpos.accessories.miura.modules.MiuraChainedMessageReader;
import io.mpos.accessories.miura.modules.MiuraDisplayModule;
import io.mpos.accessories.miura.modules.MiuraInteractionModule;
import io.mpos.accessories.miura.modules.MiuraSecurityModule;
import io.mpos.accessories.miura.modules.MiuraStatusModule;
import io.mpos.accessories.miura.modules.MiuraSystemModule;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.accessories.payment.listener.PaymentAccessoryDisplayActionListener;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.emv.TagApplicationExpiryDate;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagCardholderName;
import io.mpos.specs.emv.TagCardholderNameExtended;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.IsoBlockFrame;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MiuraPaymentAccessory extends AbstractPaymentAccessory {

    /**
     * Software version from which setup treats the device as NFC eligible. It is compared with
     * MiuraSystemModule.compareVersions.
     */
    public static final String MPI_VERSION_EXTENDED_DEVICE_INFO = "1-30";
    /**
     * Accumulates raw bytes across handleQueuedData calls until a complete block frame is
     * available.
     */
    private IsoBlockFrameReader frameReader = new IsoBlockFrameReader();
    /**
     * Frames for which reassembleFrame returns null are neither parsed nor dispatched.
     */
    private MiuraChainedMessageReader frameProcessor = new MiuraChainedMessageReader();
    /**
     * Listener for the current connect or reconnect. Every consumer clears it to null after
     * notifying it, so it fires once.
     */
    SuccessFailureListener pendingListener = null;
    /**
     * Set and cleared by the PIN update listener, which uses it to tell the first digit event of a
     * new PIN entry from later ones.
     */
    boolean pinInProgress = false;
    /**
     * True once the terminal reported PIN OK for the latest entry. It selects PIN_AND_SIGNATURE
     * over SIGNATURE when the ICC data has no CVM results.
     */
    boolean pinCompletedOk = false;

    /**
     * Active chain handlers in registration order, which dispatch walks from the newest. Every
     * structural change locks on the deque itself.
     */
    private final Deque chainHandlers;
    private TippingAccessoryComponent tippingComponent;
    private InteractionComponent interactionComponent;
    private CardComponent cardComponent;


    public MiuraPaymentAccessory(CommunicationModule communicationModule) {
        super(communicationModule);

        mAccessoryType = AccessoryType.MIURA_SHUTTLE;
        mAccessoryFamily = AccessoryFamily.MIURA_MPI;

        // Details start empty. They are replaced by the setup information listener or by
        // setAccessoryDetails.
        mAccessoryDetails = new DefaultAccessoryDetails(null, null, null, null);

        // Base feature set. Setup adds NFC later, and only for eligible device types.
        mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.MAGNETIC_STRIPE,
                PaymentAccessoryFeatures.ICC,
                PaymentAccessoryFeatures.EMV_KERNEL,
                PaymentAccessoryFeatures.SRED_ENCRYPTION,
                PaymentAccessoryFeatures.KEYPAD,
                PaymentAccessoryFeatures.DISPLAY,
                PaymentAccessoryFeatures.ONLINE_TRANSACTIONS,
                PaymentAccessoryFeatures.OFFLINE_PIN,
                PaymentAccessoryFeatures.REFUND);


        // The deque must exist before cancelChainHandlers, which locks on it. On an empty deque
        // that call only clears it.
        this.chainHandlers = new ArrayDeque();
        cancelChainHandlers();

        this.mSystemModule = new MiuraSystemModule(this);
        this.mCardProcessingModule = new MiuraCardProcessingModule(this);
        this.mInteractionModule = new MiuraInteractionModule(this);
        this.mStatusModule = new MiuraStatusModule(this);
        this.mDisplayModule = new MiuraDisplayModule(this);
        this.mSecurityModule = new MiuraSecurityModule(this);

        this.tippingComponent = new MiuraTippingComponent(this);
        this.interactionComponent = new MiuraInteractionComponent(this);
        this.cardComponent = new MiuraReadCardComponent(this);
    }

    /**
     * Aborts every registered handler and empties the deque under its lock, so no handler receives
     * a response after a disconnect.
     */
    private void cancelChainHandlers() {
        synchronized (this.chainHandlers) {
            Iterator it = chainHandlers.iterator();
            while (it.hasNext()) {
                AbstractMiuraChainHandler handler = (AbstractMiuraChainHandler) it.next();
                handler.abort();
            }

            this.chainHandlers.clear();
        }
        new StringBuilder().append("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Offers a response to handlers from newest to oldest. A solicited response goes to the first
     * handler that can wrap it and stops there, while an unsolicited one reaches every handler
     * that accepts it. Example: with handlers A then B both accepting, a solicited reply reaches
     * only B, and an unsolicited one reaches B and then A.
     */
    private void dispatchResponse(MiuraResponse response) {
        synchronized (this.chainHandlers) {
            for (Iterator iterator = this.chainHandlers.descendingIterator(); iterator.hasNext(); ) {
                AbstractMiuraChainHandler handler = (AbstractMiuraChainHandler) iterator.next();
                if (handler.isWrappable(response)) {
                    new StringBuilder().append("dispatching response to handler ").append(handler);
                    handler.handleResponse(response);
                    if (!response.isUnsolicited()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds card information from a list of ICC TLV items, taking the first match for each tag.
     * Later steps may overwrite earlier ones: track 2 replaces the account number and expiry taken
     * from their own tags, while the alternate track 2 only fills fields that are still null.
     */
    public static IccInformation extractIccInformationFromIccData(ArrayList iccData) {
        IccInformation information = new IccInformation();

        // The account number is masked before it is stored. A missing tag leaves the field unset.
        PrimitiveTlv pan = TLVHelper.findFirstPrimitiveItemInArray(TagAccountNumber.TAG_BYTES, iccData);
        if (pan != null) {
            information.setMaskedAccountNumber(CardHelper.maskAccountNumber(TagAccountNumber.wrap(pan).getValueAsString()));
        }

        PrimitiveTlv sequenceNumber = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, iccData);
        if (sequenceNumber != null) {
            information.setCardSequenceNumber(TagApplicationPrimaryAccountNumberSequenceNumber.wrap(sequenceNumber).getValueAsString());
        }

        PrimitiveTlv expiryDate = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationExpiryDate.TAG_BYTES, iccData);
        if (expiryDate != null) {
            information.setExpirationDate(TagApplicationExpiryDate.wrap(expiryDate).getExpiryDate());
        }

        PrimitiveTlv sredData = TLVHelper.findFirstPrimitiveItemInArray(SredDataTlv.tag, iccData);
        if (sredData != null) {
            information.setSredData(SredDataTlv.fromPrimitive(sredData).getValueAsString());
        }

        PrimitiveTlv sredKsn = TLVHelper.findFirstPrimitiveItemInArray(SredKeySerialNumberTlv.tag, iccData);
        if (sredKsn != null) {
            information.setSredKSN(SredKeySerialNumberTlv.fromPrimitive(sredKsn).getValueAsString());
        }

        // The PIN block and PIN key serial number are stored as hex of the raw value bytes, not
        // decoded as strings.
        PrimitiveTlv pinData = TLVHelper.findFirstPrimitiveItemInArray(TagPinBlock.TAG_BYTES, iccData);
        if (pinData != null) {
            information.setPinData(ByteHelper.toHexShortString(pinData.getValue()));
        }

        PrimitiveTlv pinKsn = TLVHelper.findFirstPrimitiveItemInArray(TagPinKsn.TAG_BYTES, iccData);
        if (pinKsn != null) {
            information.setPinKSN(ByteHelper.toHexShortString(pinKsn.getValue()));
        }

        // The extended cardholder name wins. The plain name is looked up only when the extended
        // one is absent or yields null.
        String holdername = null;
        PrimitiveTlv extendedHolderName = TLVHelper.findFirstPrimitiveItemInArray(io.mpos.specs.emv.TagCardholderNameExtended.TAG_BYTES, iccData);
        if (extendedHolderName != null) {
            holdername = TagCardholderNameExtended.wrap(extendedHolderName).getValueAsString();
        }
        if (holdername == null) {
            PrimitiveTlv holderNamePrimitive = TLVHelper.findFirstPrimitiveItemInArray(io.mpos.specs.emv.TagCardholderName.TAG_BYTES, iccData);
            if (holderNamePrimitive != null) {
                holdername = TagCardholderName.wrap(holderNamePrimitive).getValueAsString();
            }
        }
        if (holdername != null) {
            information.setCardholderName(holdername);
        }

        // Track 2 takes precedence: it overwrites the masked account number and expiry date set
        // from the separate tags above.
        PrimitiveTlv track2PrimitiveTlv = TLVHelper.findFirstPrimitiveItemInArray(TagTrack2Data.TAG_BYTES, iccData);
        if (track2PrimitiveTlv != null) {
            String track2 = TagTrack2Data.wrap(track2PrimitiveTlv).getValueAsString();
            information.setMaskedAccountNumber(CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(track2)));
            information.setMaskedTrack2(CardHelper.maskTrack2Data(track2));
            information.setExpirationDate(CardHelper.parseExpiryDateFromTrack2(track2));
        }

        // The alternate track 2 only fills gaps, so values from the primary tags or from track 2
        // are kept.
        PrimitiveTlv track2PrimitiveTlv2 = TLVHelper.findFirstPrimitiveItemInArray(TagAlternateTrack2Data.TAG_BYTES, iccData);
        if (track2PrimitiveTlv2 != null) {
            String track2 = TagAlternateTrack2Data.wrap(track2PrimitiveTlv2).getValueAsString();
            String maskedAccountNumber = CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(track2));
            if (information.getMaskedAccountNumber() == null) {
                information.setMaskedAccountNumber(maskedAccountNumber);
            }
            if (information.getMaskedTrack2() == null) {
                information.setMaskedTrack2(CardHelper.maskTrack2Data(track2));
            }
            String expirydate = CardHelper.parseExpiryDateFromTrack2(track2);
            if (information.getExpirationDate() == null) {
                information.setExpirationDate(expirydate);
            }
        }

        return information;
    }


    /**
     * Registers the handler under the lock, then sends its request outside the lock. The handler
     * is already in the deque when a reply can arrive, and dispatch is not blocked during the
     * send.
     */
    public void addAndSetupChainHandler(AbstractMiuraChainHandler chainHandler) {
        new StringBuilder().append("request to add handler ").append(chainHandler);
        synchronized (this.chainHandlers) {
            chainHandlers.add(chainHandler);
        }
        chainHandler.sendRequest();
        new StringBuilder().append("now having ").append(chainHandlers.size()).append(" handler active");
    }

    @Override
    public boolean configurationUpdateRequired(WhitelistAccessory accessory) {

        if (accessory.getRequiredConfiguration() != null) {
            new StringBuilder().append("currentConfig: ").append(mCurrentConfiguration).append(" required: ").append(accessory.getRequiredConfiguration());
            for (WhitelistAccessoryRequirement requiredItem : accessory.getRequiredConfiguration()) {
                if (requiredItem.getName().toLowerCase().endsWith("cfg")) {
                    // only items ending in "cfg" are checked as configurations
                    ConfigurationItem foundItem = null;
                    // The loop has no break, so with duplicate names the last matching item is the
                    // one compared.
                    for (ConfigurationItem currentItem : mCurrentConfiguration) {
                        if (requiredItem.getName().equals(currentItem.getName())) {
                            foundItem = currentItem;
                        }
                    }
                    if (foundItem == null) {
                        new StringBuilder().append("missing config: ").append(requiredItem.getName());
                        return true;
                    }

                    String currentVersion = foundItem.getVersion();
                    if (!currentVersion.equalsIgnoreCase(requiredItem.getVersion())) {
                        new StringBuilder().append("version mismatch. config=").append(requiredItem.getName()).append(" version=").append(requiredItem.getVersion()).append(" available=").append(currentVersion);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void connect(final SuccessFailureListener listener) {
        Log.i("MiuraPaymentAccessory", "connecting to communication module");

        this.pendingListener = listener;
        Task.callInBackground(new MiuraConnectTask(this));
    }

    @Override
    public void connectionStateChanged(final AccessoryConnectionState newState) {
        new StringBuilder().append("connection state changed. current[").append(getConnectionState()).append("] new[").append(newState).append("]");

        if (newState == AccessoryConnectionState.DISCONNECTED) {
            cancelChainHandlers();
        } else if (newState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
            cancelChainHandlers();
        } else if (getConnectionState() == AccessoryConnectionState.CONNECTED) {
            SuccessFailureListener reconnectCallback = new MiuraReconnectSetupListener(this, this, newState);

            Log.i("MiuraPaymentAccessory", "setting up device after reconnect");
            mSystemModule.initialize(new MiuraSetupInitializeListener(this, reconnectCallback));
            // Returning here defers super.connectionStateChanged until setup finishes or fails.
            return;
        }

        super.connectionStateChanged(newState);
    }

    @Override
    public void disconnect(SuccessFailureListener listener) {
        // A pending timed idle-screen display is cancelled before the link is closed.
        mDisplayModule.cancelDisplayIdleScreenAfterTimeout();
        mCommunicationModule.disconnect(listener);
    }

    @Override
    public void displayIdleScreen(final PaymentAccessoryDisplayActionListener listener) {
        mDisplayModule.displayIdleScreen(new MiuraIdleScreenResultForwarder(this, listener));
    }

    @Override
    public void displayText(final GenericOperationSuccessFailureListener listener, String[] textLines) {
        mDisplayModule.displayText(textLines, new MiuraDisplayTextResultForwarder(this, listener));
    }

    /**
     * Maps the terminal's CVM result byte to a verification method. With no CVM results item, or a
     * wrap that gives null, the result is SIGNATURE, or PIN_AND_SIGNATURE when the last PIN entry
     * ended OK. A value that is not exactly one byte counts as UNKNOWN and yields SIGNATURE.
     * CvmType values not listed in the switch keep the UNKNOWN verification.
     */
    public PaymentDetailsCustomerVerification extractCustomerVerificationFromIccData(ArrayList iccData) {
        PaymentDetailsCustomerVerification defaultVerification = PaymentDetailsCustomerVerification.UNKNOWN;

        PrimitiveTlv cvmrItem = TLVHelper.findFirstPrimitiveItemInArray(TagCvmResults.TAG_BYTES, iccData);
        if (cvmrItem == null) {
            // no CVM results: signature, combined with PIN if one was entered
            defaultVerification = this.pinCompletedOk ? PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE : PaymentDetailsCustomerVerification.SIGNATURE;
        } else {
            TagCvmResults cvmr01Tag = TagCvmResults.wrap(cvmrItem);
            if (cvmr01Tag == null) {
                // no CVM results: signature, combined with PIN if one was entered
                defaultVerification = this.pinCompletedOk ? PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE : PaymentDetailsCustomerVerification.SIGNATURE;
            } else {
                byte[] data = cvmr01Tag.getValue();

                CvmType cvmType = CvmType.UNKNOWN;
                if (data != null && data.length == 1) {
                    cvmType = CvmType.fromByte(data[0]);
                }

                switch (cvmType) {
                    case NO_CVM:
                    case NO_CVM_2:
                        defaultVerification = PaymentDetailsCustomerVerification.NONE;
                        break;
                    case ONLINE_PIN_ENCIPHERED:
                    case OFFLINE_PIN_PLAINTEXT:
                    case OFFLINE_PIN_ENCIPHERED:
                        defaultVerification = PaymentDetailsCustomerVerification.PIN;
                        break;
                    case CUSTOMER_DEVICE_CVM:
                        defaultVerification = PaymentDetailsCustomerVerification.CUSTOMER_DEVICE;
                        break;
                    case UNKNOWN:
                        defaultVerification = PaymentDetailsCustomerVerification.SIGNATURE;
                        break;
                    default:
                        break;
                }
            }
        }

        return defaultVerification;
    }

    @Override
    public boolean firmwareUpdateRequired(WhitelistAccessory accessory) {

        if (accessory.getRequiredFirmware() != null) {
            new StringBuilder().append("required firmware: ").append(accessory.getRequiredFirmware());
            for (WhitelistAccessoryRequirement requiredFirmwareItem : accessory.getRequiredFirmware()) {
                if (requiredFirmwareItem.getName().toLowerCase().contains("os-v")) {
                    if (!mAccessoryDetails.getOsVersion().equalsIgnoreCase(requiredFirmwareItem.getVersion())) {
                        new StringBuilder().append("current os version: ").append(mAccessoryDetails.getOsVersion()).append(" required os version: ").append(requiredFirmwareItem.getVersion());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public AccessoryComponent getAccessoryComponent(AccessoryComponentType componentType) {
        AccessoryComponent component = null;

        switch (componentType) {
            case TIPPING:
                component = tippingComponent;
                break;
            case INTERACTION:
                component = interactionComponent;
                break;
            case CARD:
                component = cardComponent;
                break;
        }
        return component;
    }

    @Override
    public void handleQueuedData() {
        byte[] receivedBytes = getCurrentQueuedData();

        try {
            frameReader.process(receivedBytes);
        } catch (Exception e) {
            Log.e("MiuraPaymentAccessory", "FrameReader can't process data", e);
        }

        while (frameReader.hasCompleteFrame()) {
            IsoBlockFrame nextFrame = frameReader.getNextFrame();

            IsoBlockFrame reassembledFrame = null;

            try {
                reassembledFrame = frameProcessor.reassembleFrame(nextFrame);
            } catch (Exception e) {
                Log.e("MiuraPaymentAccessory", "FrameReader can't process frame", e);
                continue;
            }
            if (reassembledFrame != null) {
                MiuraResponse miuraResponse = MiuraResponse.parseMagicIgnoreParseErrors(reassembledFrame);
                new StringBuilder().append("got miura response: ").append(miuraResponse);
                miuraResponse.serialize();

                dispatchResponse(miuraResponse);
            }
        }
    }

    @Override
    public void modulesShouldAbort() {
        new StringBuilder().append("request for modules to abort, current count ").append(chainHandlers.size());
        synchronized (this.chainHandlers) {
            List toRemove = new LinkedList();
            Iterator it = chainHandlers.iterator();
            while (it.hasNext()) {
                AbstractMiuraChainHandler handler = (AbstractMiuraChainHandler) it.next();
                if (handler.requestAbort()) {
                    toRemove.add(handler);
                }
            }

            this.chainHandlers.removeAll(toRemove);
        }
        new StringBuilder().append("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Removes the handler under the lock. Removing a handler that is not registered changes
     * nothing.
     */
    public void removeChainHandler(AbstractMiuraChainHandler chainHandler) {
        new StringBuilder().append("request to remove handler ").append(chainHandler);
        synchronized (this.chainHandlers) {
            chainHandlers.remove(chainHandler);
        }
        new StringBuilder().append("now having ").append(chainHandlers.size()).append(" handler active");
    }

    /**
     * Replaces the details that the update checks and the UTF8 check read.
     */
    public void setAccessoryDetails(DefaultAccessoryDetails accessoryDetails) {
        mAccessoryDetails = accessoryDetails;
    }

    @Override
    public boolean softwareUpdateRequired(WhitelistAccessory accessory) {

        if (accessory.getRequiredSoftware() != null) {
            new StringBuilder().append("required software: ").append(accessory.getRequiredSoftware());
            for (WhitelistAccessoryRequirement requiredSoftwareItem : accessory.getRequiredSoftware()) {
                if (requiredSoftwareItem.getName().toLowerCase().contains("mpi-v")) {
                    if (!mAccessoryDetails.getSoftwareVersion().equalsIgnoreCase(requiredSoftwareItem.getVersion())) {
                        new StringBuilder().append("current sw version: ").append(mAccessoryDetails.getSoftwareVersion()).append(" required sw version: ").append(requiredSoftwareItem.getVersion());
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The "-"-separated parts are compared numerically. For example, "1-27" and "1-100" count as
     * supported, while "1-3" does not.
     */
    public boolean supportsUTF8() {
        boolean result = false;

        String requiredVersion = "1-26";
        // A result below zero means the device version is above 1-26. Equal versions give false.
        if (MiuraSystemModule.compareVersions(requiredVersion, mAccessoryDetails.getSoftwareVersion()) < 0) {
            // MPI versions above 1-26 support UTF8
            result = true;
        } else {
            result = false;
        }

        new StringBuilder().append("UTF8 support=").append(result).append(" MPI version=").append(mAccessoryDetails.getSoftwareVersion());
        return result;
    }

    /**
     * Lets the reconnect listener reach the base class handler, skipping this class's override and
     * its reconnect setup.
     */
    void superConnectionStateChanged(final AccessoryConnectionState newState) {
        super.connectionStateChanged(newState);
    }
}
