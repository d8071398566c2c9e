package io.mpos.accessories.miura;

import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;

import java.util.concurrent.Callable;

/**
 * Background task that starts the communication module connection. Exceptions thrown by connect
 * become a failure reported to the pending listener.
 */
final class MiuraPaymentAccessory$9 implements Callable {

	final MiuraPaymentAccessory accessory;
	
	MiuraPaymentAccessory$9(MiuraPaymentAccessory accessory) {
		this.accessory = accessory;
	}
	
	@Override
	public final Object call() {

	    try {
	        accessory.mCommunicationModule.connect(accessory, new MiuraPaymentAccessory$9$1(this));
	    } catch (Exception e) {
	        MposError error = new DefaultMposError(e);
	        if (accessory.pendingListener != null) {
	            accessory.pendingListener.onFailure(error);
	        }
	        accessory.pendingListener = null;
	    }

	    return null;
	}

}
