/*
 * Adapts the display module's untyped text-display callbacks to a caller's listener. It casts the
 * reported object to an Accessory and, on success, the details to a String array before passing
 * them on.
 */
package io.mpos.accessories.miura;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;

final class MiuraDisplayTextResultForwarder  implements GenericOperationSuccessFailureListener {

	private GenericOperationSuccessFailureListener listener;
	
	/**
	 * The accessory argument is not stored. Only the target listener is kept.
	 */
	MiuraDisplayTextResultForwarder(MiuraPaymentAccessory instance, GenericOperationSuccessFailureListener listener) {
		this.listener = listener;
	}
	
    @Override
    public final void onOperationFailure(Object object, MposError error) {
        Accessory accessory = (Accessory) object;
        listener.onOperationFailure(accessory, error);
    }

    @Override
    public final void onOperationSuccess(Object object, Object details) {
        Accessory accessory = (Accessory) object;
        // A ClassCastException is thrown here if details is not a String array.
        String[] paymentDetails = (String[]) details;
        listener.onOperationSuccess(accessory, paymentDetails);
    }

}
