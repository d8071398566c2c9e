/*
 * Runs the communication-module connect off the caller's thread and hands it a failure listener
 * bound to this task. If connect throws synchronously, the exception is wrapped as an error and
 * sent to the pending listener.
 */
package io.mpos.accessories.miura;

import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;

import java.util.concurrent.Callable;

final class MiuraConnectTask implements Callable {

	final MiuraPaymentAccessory accessory;
	
	MiuraConnectTask(MiuraPaymentAccessory accessory) {
		this.accessory = accessory;
	}
	
	@Override
	public final Object call() {

	    try {
	        accessory.mCommunicationModule.connect(accessory, new MiuraConnectFailureListener(this));
	    } catch (Exception e) {
	        MposError error = new DefaultMposError(e);
	        if (accessory.pendingListener != null) {
	            accessory.pendingListener.onFailure(error);
	        }
	        accessory.pendingListener = null;
	    }

	    // The outcome is reported through the pending listener, not through this return value.
	    return null;
	}

}
