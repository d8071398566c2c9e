/*
 * Setup step that runs after initialization. It stores the reported device details and type,
 * decides from the software version and device type whether to add NFC support and related
 * requirements, and then asks the security module for the encryption status. A failure ends the
 * chain at the final listener.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.miura.modules.MiuraSystemModule;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

final class MiuraSetupInformationListener implements SystemGetInformationListener {

	private MiuraPaymentAccessory accessory;
	private SuccessFailureListener listener;
	
	MiuraSetupInformationListener(MiuraPaymentAccessory instance, SuccessFailureListener listener) {
		this.accessory = instance;
		this.listener = listener;
	}
	

	@Override
	public final void failure(Accessory accessory, MposError error) {
		this.listener.onFailure(error);
	}

	@Override
	public final void success(Accessory accessory, AccessoryDetails details, AccessoryType type) {
        // Replaces the details set at construction. The version checks below and the accessory's
        // update and UTF8 checks read them.
        this.accessory.mAccessoryDetails = details;
        
        // An UNKNOWN type keeps the type set before, which is MIURA_SHUTTLE after construction.
        if (!AccessoryType.UNKNOWN.equals(type)) {
            this.accessory.mAccessoryType = type;
        }

        // A result above zero means the software version is below "1-30", its "-"-separated parts
        // compared numerically. In that case NFC is left off.
        if (MiuraSystemModule.compareVersions(MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO, this.accessory.mAccessoryDetails.getSoftwareVersion()) > 0) {
            // MPI versions below 1-30 are not NFC eligible
        	
        	new StringBuilder().append("NFC not eligible, current MPI version= ").append(this.accessory.mAccessoryDetails.getSoftwareVersion()).append(" required=").append(MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO);
    
        } else {
            // A comparison result of zero, meaning equal versions, also lands in this branch.
            new StringBuilder().append("NFC eligible, current MPI version= ").append(this.accessory.mAccessoryDetails.getSoftwareVersion()).append(" required=").append(MiuraPaymentAccessory.MPI_VERSION_EXTENDED_DEVICE_INFO);
            // Only the M007 and M010 types gain NFC. Other types stay without it even when the
            // version is new enough.
            if (this.accessory.mAccessoryType == AccessoryType.MIURA_M007 || this.accessory.mAccessoryType == AccessoryType.MIURA_M010) {
                this.accessory.mPaymentAccessoryFeatures.add(PaymentAccessoryFeatures.NFC);
            }
            
            // The M010 also needs manual NFC activation and the contactless-only workaround.
            if (this.accessory.mAccessoryType == AccessoryType.MIURA_M010) {
                this.accessory.mPaymentAccessoryRequirements.add(PaymentAccessoryRequirement.MANUAL_NFC_ACTIVATION);
                this.accessory.mPaymentAccessoryRequirements.add(PaymentAccessoryRequirement.CONTACTLESS_ONLY_WORKAROUND);
            }
            
        }

        // The next step runs regardless of the NFC outcome.
        this.accessory.mSecurityModule.getEncryptionStatus(new MiuraSetupEncryptionStatusListener(this.accessory, this.listener));
	}
}
