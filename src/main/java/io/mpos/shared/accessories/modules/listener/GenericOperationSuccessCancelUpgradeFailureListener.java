/*
 * Adds a callback to the success/cancel/failure listener that hands over a card-resolution upgrade
 * for the operation.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.resolvecard.ResolveCardUpgrade;

public interface GenericOperationSuccessCancelUpgradeFailureListener<O, D> extends GenericOperationSuccessCancelFailureListener<O, D> {

	void onOperationUpgrade(O operation, ResolveCardUpgrade upgrade);

}
